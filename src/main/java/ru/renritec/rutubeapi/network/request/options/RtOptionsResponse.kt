package ru.renritec.rutubeapi.network.request.options

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

/**
 * Ответ /api/play/options: потоки ролика, описание ошибки, реклама и её лимиты.
 */
class RtOptionsResponse(
        val video_balancer: RtVideoBalancer? = null,
        val drm_token: String? = null,
        val live_streams: RtLiveStreams? = null,
        /** Описание, почему ролик не показать (есть, когда потоков нет) */
        val detail: RtOptionsDetail? = null,
        val advert: List<RtOptionsAdvert>? = null,
        /** Сколько рекламы каждого типа подряд */
        val limits: List<RtOptionsLimit>? = null,
        val mobile: Boolean? = null,
        /** id зрителя */
        val viewer: Long? = null,
        val referer: String? = null,
        /** Сдвиг начала ролика в эфире, сек */
        val fts: Long? = null,
        /** Ролик 18+ */
        val is_adult: Boolean? = null
) : BaseJsonResponse() {

    class RtVideoBalancer(
            val m3u8: String? = null,
            val drmDash: String? = null
    )

    class RtOptionsDetail(
            val languages: List<RtOptionsLanguage>? = null,
            val image: String? = null,
            val url: String? = null
    )

    /**
     * Текст ошибки на языке; url_title - надпись кнопки
     */
    class RtOptionsLanguage(
            val title: String? = null,
            val description: String? = null,
            val url_title: String? = null
    )

    /**
     * @property name тип рекламы (как [RtAdType], без учёта регистра)
     */
    class RtOptionsLimit(
            val name: String? = null,
            val limit: Int? = null
    )
}
