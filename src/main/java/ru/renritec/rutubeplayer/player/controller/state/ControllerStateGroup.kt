package ru.renritec.rutubeplayer.player.controller.state

/**
 * Группы взаимоисключающих состояний: состояние основного видео и состояние рекламы.
 */
enum class ControllerStateGroup {
    VIDEO,
    AD,
}
