/*
 * Serializable content-type descriptor with a numeric id plus label and model strings.
 */
package ru.renritec.rutubeapi.network.request.feed

import java.io.Serializable

data class RtFeedContentType(val id: Int? = null,
                             val app_label: String? = null,
                             val model: String? = null) : Serializable
