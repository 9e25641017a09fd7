package ru.renritec.rutubeplayer.model

/**
 * Сведения о проигрываемом потоке: адрес, протокол и признак трансляции.
 */
data class RtVideoInfo(val url: String, val protocol: RtStreamProtocol, val isLive: Boolean)
