package ru.renritec.rutubeapi.network.request.search

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

/**
 * Варианты дополнения поиска
 */
class RtSearchAutocompleteResponse(
        val results: List<RtAutocompleteResult>? = null
) : BaseJsonResponse()
