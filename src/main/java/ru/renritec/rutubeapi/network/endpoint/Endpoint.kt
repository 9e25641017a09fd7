package ru.renritec.rutubeapi.network.endpoint

/**
 * Сервер, к которому обращается исполнитель запросов.
 */
abstract class Endpoint {
    /** Базовый адрес; относительный путь запроса дописывается к нему как есть */
    abstract val baseUrl: String
}
