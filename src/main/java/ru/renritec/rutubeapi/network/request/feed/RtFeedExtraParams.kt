/*
 * Serializable display settings for a feed block; style, position and height can change after
 * construction while the other fields cannot.
 */
package ru.renritec.rutubeapi.network.request.feed

import java.io.Serializable

import ru.renritec.rutubeapi.network.utils.formatHtml

data class RtFeedExtraParams(val sort: String? = null,
                             var style: String? = null,
                             val model: String? = null,
                             val name: String? = null,
                             val title: String? = null,
                             val page_limit: Int? = null,
                             var position: Int? = null,
                             var height: Int? = null) : Serializable {

    /**
     * The getter runs formatHtml on every read and has no backing field, so the value is not in
     * equals or in serialized state.
     */
    val formattedTitle: String
        get() = title.formatHtml()
}
