package ru.renritec.rutubeapi.network.request.resource

import java.io.Serializable

/**
 * Автор
 */
data class RtResourceAuthor(
        val id: Int? = null,
        val name: String? = null,
        val url: String? = null
) : Serializable
