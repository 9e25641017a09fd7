package ru.renritec.rutubeapi.network.request.trackinfo

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse
import ru.renritec.rutubeapi.network.utils.formatHtml

/**
 * Сведения о ролике (для рекламы и макросов шаблонов).
 *
 * @property duration длительность, мс
 * @property cuepoints точки мидроллов
 */
class RtPlayTrackinfoResponse(
        val id: String? = null,
        val track_id: Long? = null,
        val title: String? = null,
        val duration: Long? = null,
        val cuepoints: List<RtCuepoint>? = null,
        val tags: List<RtIdItem>? = null,
        val category: RtIdItem? = null,
        val author: RtIdItem? = null
) : BaseJsonResponse() {

    /** Название без html */
    val formattedTitle: String
        get() = title.formatHtml()

    /** @property time время от начала, мс */
    class RtCuepoint(val time: Long? = null)

    /** Тег, категория или автор: нужен только id */
    class RtIdItem(val id: Long? = null)
}
