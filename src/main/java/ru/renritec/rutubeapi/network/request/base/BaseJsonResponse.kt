package ru.renritec.rutubeapi.network.request.base

/**
 * Базовый ответ в JSON; код ответа HTTP выставляет исполнитель запросов.
 */
open class BaseJsonResponse {
    /** HTTP-код ответа (в JSON не входит) */
    @Transient
    var httpCode: Int = 0

    open fun isSuccess(): Boolean = httpCode in 200..299
}
