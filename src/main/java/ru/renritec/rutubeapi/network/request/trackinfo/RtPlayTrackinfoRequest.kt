/*
 * Asks for play/trackinfo/<videoId>/ relative to the endpoint, with format=json, and the executor
 * parses the answer into RtPlayTrackinfoResponse.
 */
package ru.renritec.rutubeapi.network.request.trackinfo

import java.util.HashMap

import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest

/**
 * Сведения о ролике.
 */
class RtPlayTrackinfoRequest(
        val videoId: String,
        groupId: String
) : BaseJsonRequest<RtPlayTrackinfoResponse>(groupId) {

    override fun getPath(): String = "play/trackinfo/$videoId/"

    override fun getParamsToMap(map: HashMap<String, String>) {
        map["format"] = "json"
    }
}
