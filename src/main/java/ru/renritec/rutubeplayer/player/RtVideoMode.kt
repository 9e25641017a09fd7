package ru.renritec.rutubeplayer.player

/**
 * Режим проигрывания: видео по запросу или трансляция.
 */
enum class RtVideoMode {
    VOD,
    LIVE
}
