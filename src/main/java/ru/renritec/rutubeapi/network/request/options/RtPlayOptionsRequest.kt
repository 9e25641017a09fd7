package ru.renritec.rutubeapi.network.request.options

import java.util.HashMap

import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest

/**
 * Опции воспроизведения ролика.
 *
 * @param referer уже закодированный адрес источника
 * @param params дополнительные параметры запроса
 */
class RtPlayOptionsRequest(
        val videoHash: String,
        val referer: String,
        val params: Map<String, String>,
        groupId: String
) : BaseJsonRequest<RtOptionsResponse>(groupId) {

    override fun getPath(): String = "play/options/$videoHash/"

    override fun getParamsToMap(map: HashMap<String, String>) {
        map["referer"] = referer
        map["format"] = "json"
        map.putAll(params)
    }
}
