package ru.renritec.rutubeplayer.player.controller

/**
 * Через сколько миллисекунд скрывать интерфейс плеера.
 */
enum class InterfaceHideTimeout(val millis: Long) {
    LONG(5000L),
}
