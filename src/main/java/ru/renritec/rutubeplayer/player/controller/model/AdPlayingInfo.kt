package ru.renritec.rutubeplayer.player.controller.model

import ru.renritec.rutubeapi.network.vast.model.VastRoot
import ru.renritec.rutubeplayer.model.ads.RtAd

/**
 * Информация о том, какой сейчас показывается блок рекламы
 * (если блока нет - все поля, кроме allowedNextRequest, будут дефолтными)
 */
data class AdPlayingInfo(
    /**
     * Разрешен ли следующий запрос рекламы
     */
    var allowedNextRequest: Boolean,

    /**
     * таймкод отсчета
     */
    val requestTime: Int = 0,

    /**
     * Реклама, которая показывается в данный момент (если что-то показывется) или должна показаться
     */
    val adToShow: RtAd? = null,

    /**
     * Информация об оффсетах и дельтах в плейлисте
     */
    val uiInfo: VastUiInfo? = null,

    /**
     * Васты от сервера при запросе рекламы
     */
    val vasts: List<VastRoot> = emptyList(),
    /**
     * Уникальный Id рекламы сгенерированный для каждой
     */
    val uniqueId: Long = 0,

    /**
     * Ссылка на текущую рекламу
     */
    val mediaFileUtl: String? = null,

    /**
     * Битрейт рекламы
     */
    val bitrate: String? = null
)
