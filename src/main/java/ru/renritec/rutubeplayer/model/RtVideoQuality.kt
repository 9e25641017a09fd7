package ru.renritec.rutubeplayer.model

/**
 * Качество видео: вариант HLS-потока (битрейт в бит/с, высота кадра в пикселях) или автоматический выбор.
 */
data class RtVideoQuality(val auto: Boolean, val bitrate: Int, val heightPixel: Int)
