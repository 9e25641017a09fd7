package ru.renritec.rutubeapi.network.vast

/**
 * События проигрывания рекламного креатива плеером.
 */
interface IVastAdEvents {
    /** Креатив загружен и готов к показу */
    fun onAdReadyForPlay()

    /** Позиция и длительность креатива, мс */
    fun onAdProgress(position: Long, duration: Long)

    /** Креатив не загрузился или не проигрывается */
    fun onErrorLoading(error: Exception?)

    /** Заполненность буфера креатива, 0..1 */
    fun onBufferingProgress(progress: Float)
}
