/*
 * Wraps each event in its own JSON envelope and sends it through the executor's PixelRequest path
 * as a POST to the endpoint base url. No reply is parsed; failures and status codes only reach the
 * executor's log.
 */
package ru.renritec.rutubeapi.network.log.manager

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import okhttp3.MediaType
import okhttp3.RequestBody

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor
import ru.renritec.rutubeapi.network.log.events.RtLogEvent
import ru.renritec.rutubeapi.network.vast.PixelRequest

/**
 * Отправляет события лога плеера POST-запросом в JSON на адрес сервера исполнителя:
 * `{"guid", "session_guid", "app_id", "events": [{"name", "ts", ...параметры}]}`.
 */
class RtLogManager(
    private val executor: RtNetworkExecutor,
    val guid: String,
    val sessionGuid: String,
    val appId: Long
) {
    private val gson = Gson()

    fun send(event: RtLogEvent) {
        val json = JsonObject().apply {
            addProperty("name", event.name)
            addProperty("ts", event.ts)
            // Each value goes through gson.toJsonTree, and null becomes JSON null; a param named
            // "name" or "ts" replaces the property added above.
            event.params.forEach { (key, value) -> add(key, gson.toJsonTree(value)) }
        }
        val root = JsonObject().apply {
            addProperty("guid", guid)
            addProperty("session_guid", sessionGuid)
            addProperty("app_id", appId)
            add("events", JsonArray().apply { add(json) })
        }
        val body = RequestBody.create(MediaType.parse("application/json"), root.toString())
        // The base url is used as is, with no path appended; every send makes a separate request.
        executor.execute(PixelRequest(executor.endpoint.baseUrl, METHOD.POST.name, body))
    }
}
