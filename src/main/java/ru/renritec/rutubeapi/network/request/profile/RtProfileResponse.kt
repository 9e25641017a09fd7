/*
 * Profile data from the server, with every field nullable and null by default. It nests
 * RtProfileAppearance for the appearance settings.
 */
package ru.renritec.rutubeapi.network.request.profile

import java.io.Serializable

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse
import ru.renritec.rutubeapi.network.utils.formatHtml

data class RtProfileResponse(
    val id: Long? = null,
    val name: String? = null,
    val description: String? = null,
    val video_count: Int? = null,
    val hits: Int? = null,
    val appearance: RtProfileAppearance? = null,
    val subscribers_count: Int? = null,
    val avatar_url: String? = null,
    val email: String? = null
) : BaseJsonResponse(), Serializable {

    /**
     * Recomputed on each read by passing the possibly null description to formatHtml. Nothing is
     * cached.
     */
    val formattedDescription
        get() = description.formatHtml()
}
