package ru.renritec.rutubeplayer.player

/**
 * Причина буферизации плеера.
 */
enum class RtBufferingReason {
    /** Кончился буфер во время проигрывания. */
    BUFFER_EMPTY,
    /** Перемотка. */
    SEEK,
    /** Смена качества. */
    QUALITY_CHANGE,
    /** Старт видео. */
    STARTING,
    /** Буферизации нет. */
    NONE
}
