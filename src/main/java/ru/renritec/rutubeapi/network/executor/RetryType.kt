package ru.renritec.rutubeapi.network.executor

/**
 * Когда исполнитель повторяет запрос.
 */
enum class RetryType {
    /** Без повтора */
    None,

    /** Один повтор после паузы, если запрос не дошёл из-за сети */
    NoInternet
}
