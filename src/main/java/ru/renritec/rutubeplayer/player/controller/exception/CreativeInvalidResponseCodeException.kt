package ru.renritec.rutubeplayer.player.controller.exception

/**
 * Креатив не загрузился: сервер (или рекламный SDK) ответил кодом ошибки [code].
 */
class CreativeInvalidResponseCodeException(val code: Int) : Exception("Creative response code $code")
