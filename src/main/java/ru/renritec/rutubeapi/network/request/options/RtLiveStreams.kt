package ru.renritec.rutubeapi.network.request.options

/**
 * Потоки прямого эфира по протоколам.
 */
class RtLiveStreams(val hls: List<RtLiveStream>? = null)
