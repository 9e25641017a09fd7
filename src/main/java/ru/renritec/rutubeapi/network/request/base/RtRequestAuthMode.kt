package ru.renritec.rutubeapi.network.request.base

/**
 * Нужна ли запросу авторизация.
 */
enum class RtRequestAuthMode {
    /** Без токена запрос не отправляется */
    REQUIRED,

    /** Токен отправляется, если он есть */
    ALLOWED,

    /** Токен не отправляется */
    NONE
}
