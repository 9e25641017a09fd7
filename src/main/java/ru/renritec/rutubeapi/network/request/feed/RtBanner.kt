/*
 * Serializable banner; target is a var because RtBrandingResponse.getProcessedBanners rewrites it
 * in place.
 */
package ru.renritec.rutubeapi.network.request.feed

import java.io.Serializable

data class RtBanner(val id: Long? = null,
               val picture: String? = null,
               var target: String? = null,
               val labels : List<String>? = null) : Serializable
