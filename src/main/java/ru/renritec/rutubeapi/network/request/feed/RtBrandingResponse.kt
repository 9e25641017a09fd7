/*
 * Branding reply whose banners carry links; getProcessedBanners swaps one path for the root and
 * prefixes relative targets with a base URL.
 */
package ru.renritec.rutubeapi.network.request.feed

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

class RtBrandingResponse(val id: Long? = null,
                         val is_active: Boolean? = null,
                         val banner: List<RtBanner>? = null) : BaseJsonResponse() {

    companion object {
        const val TNT_URI_TO_CHANGE = "/list/tnt-premier"
        const val TNT_URI_TO_CHANGE_TO = "/"
    }

    fun getProcessedBanners(baseUrl: String?): List<RtBanner>? {
        // With no banner list, null is returned unchanged.
        banner ?: return banner
        // The new list holds the same RtBanner objects, so edits to target also change this
        // response's banners.
        return ArrayList(banner).apply {
            forEach {
                // The match and the replacement both ignore case.
                if (it.target?.contains(TNT_URI_TO_CHANGE, ignoreCase = true) == true) {
                    it.target = it.target?.replace(TNT_URI_TO_CHANGE, TNT_URI_TO_CHANGE_TO, ignoreCase = true)
                }
                if (!baseUrl.isNullOrEmpty()
                    && it.target?.contains("http", ignoreCase = true) == false
                    && it.target?.contains(baseUrl, ignoreCase = true) == false) {
                    it.target = "$baseUrl/${it.target}"
                }
            }
        }
    }
}
