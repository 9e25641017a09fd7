package ru.renritec.rutubeapi.network.log.events

/**
 * Событие лога плеера: имя, время (мс) и параметры, которые уходят в JSON события.
 */
open class RtLogEvent(val name: String, vararg params: Pair<String, Any?>) {
    val ts: Long = System.currentTimeMillis()
    val params: MutableMap<String, Any?> = mutableMapOf(*params)
}
