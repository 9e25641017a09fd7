package ru.renritec.rutubeapi.network.request.resource

import java.util.HashMap

import ru.renritec.rutubeapi.network.endpoint.Endpoint
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.base.RtRequestAuthMode

/**
 * Запрос с возможностью так или иначе перепарсить url.
 * @property url Полный url
 */
class RtResourceRequest(
        val url: String,
        groupId: String? = null
) : BaseJsonRequest<RtResourceResponse>(groupId) {
    /**
     * Разрешён ли повтор запроса позже
     */
    override var tryLaterAllowed = true

    /**
     * The path is the same full url, not a relative segment.
     */
    override fun getPath(): String = url

    /**
     * The endpoint is ignored, so the stored full url is requested as is, with no base address
     * added.
     */
    override fun getUrl(endpoint: Endpoint): String = url

    override fun getAuthorizationMode(): RtRequestAuthMode = RtRequestAuthMode.ALLOWED

    override fun getParamsToMap(map: HashMap<String, String>) {
        // Запрашиваем картинки в формате для iOS
        map["picture_type"] = "ios"
    }

    override fun needLogResponseBody(): Boolean = true
}
