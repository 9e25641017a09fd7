package ru.renritec.rutubeplayer.player.controller.ads

import ru.renritec.rutubeapi.network.vast.IVastAdEvents

/**
 * Слушатель контроллера рекламы (получает и события плеера о креативе).
 */
interface AdControllerListener : IVastAdEvents {
    /** Показ креатива начался */
    fun onAdStarted()

    /** Показ закончен (error - причина, если креатив не показан до конца из-за ошибки) */
    fun onAdFinished(error: Exception?)

    /** Открыть ссылку рекламы */
    fun goToUrl(url: String)

    /** Сколько осталось показывать креатив, мс */
    fun onDurationLeftChanged(durationLeftMillis: Long)
}
