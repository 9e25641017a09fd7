/*
 * Describes a GET call to the promo branding path for one showcase; the class is typed to
 * RtBrandingResponse through BaseJsonRequest.
 */
package ru.renritec.rutubeapi.network.request.feed

import java.util.HashMap

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest

class RtBrandingRequest(val showcaseId: Long) : BaseJsonRequest<RtBrandingResponse>() {

    override fun requestMethod() = METHOD.GET

    override fun getPath() = "promo/branding/best/"

    /**
     * Only showcase varies per request, for example showcaseId 42 gives "42"; the other three
     * values are fixed.
     */
    override fun getParamsToMap(map: HashMap<String, String>) {
        map["type"] = "catalog"
        map["showcase"] = showcaseId.toString()
        map["isClub"] = "1"
        map["format"] = "json"
    }
}
