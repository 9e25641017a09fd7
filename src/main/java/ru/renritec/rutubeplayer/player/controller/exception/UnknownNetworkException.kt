package ru.renritec.rutubeplayer.player.controller.exception

/**
 * Сетевая ошибка без подробностей: сервер не ответил или ответ не удалось разобрать.
 */
class UnknownNetworkException : Exception()
