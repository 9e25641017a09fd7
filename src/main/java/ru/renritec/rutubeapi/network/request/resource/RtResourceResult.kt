package ru.renritec.rutubeapi.network.request.resource

import java.io.Serializable

/**
 * Элемент страницы ресурса
 */
data class RtResourceResult(
        val id: String? = null,
        val title: String? = null,
        val description: String? = null,
        val thumbnail_url: String? = null,
        val video_url: String? = null,
        val author: RtResourceAuthor? = null
) : Serializable
