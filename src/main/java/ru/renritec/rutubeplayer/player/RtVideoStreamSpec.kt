package ru.renritec.rutubeplayer.player

import ru.renritec.rutubeplayer.model.RtStreamProtocol

/**
 * Поток для проигрывания: адрес манифеста, протокол и DRM-токен (только для DASH).
 */
data class RtVideoStreamSpec(
    val url: String,
    val protocol: RtStreamProtocol,
    val drmToken: String? = null,
)
