package ru.renritec.rutubeplayer.player.controller.state

/**
 * Типы состояний. [PAUSE] - любое состояние, из-за которого видео стоит на паузе.
 */
enum class ControllerType {
    PAUSE,
}
