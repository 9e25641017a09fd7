package ru.renritec.rutubeapi.network.request.options

/**
 * Поток прямого эфира.
 * @property is_dvr можно ли перематывать назад
 */
class RtLiveStream(
        val url: String? = null,
        val is_dvr: Boolean? = null
)
