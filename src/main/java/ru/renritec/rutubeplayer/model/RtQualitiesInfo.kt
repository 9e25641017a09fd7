package ru.renritec.rutubeplayer.model

/**
 * Доступные качества текущего видео; первым идёт автоматический выбор.
 */
data class RtQualitiesInfo(val availableQualities: List<RtVideoQuality>)
