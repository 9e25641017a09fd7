package ru.renritec.rutubeapi.network.request.search

/**
 * Результат
 */
data class RtAutocompleteResult(
        /** Короткое название */
        val value: String? = null
)
