package ru.renritec.rutubeplayer.model

/**
 * Подробности ошибки проигрывания: адрес последней неудачной загрузки и HTTP-код ответа, если они известны.
 */
data class RtProblemDetails(val url: String?, val responseCode: Int?)
