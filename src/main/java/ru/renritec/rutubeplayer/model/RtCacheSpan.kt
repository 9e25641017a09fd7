package ru.renritec.rutubeplayer.model

/**
 * Загруженный (буферизованный) отрезок видео в долях длительности, от 0 до 1.
 */
data class RtCacheSpan(val start: Float, val end: Float)
