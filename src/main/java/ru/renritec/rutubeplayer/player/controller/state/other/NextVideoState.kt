package ru.renritec.rutubeplayer.player.controller.state.other

import ru.renritec.rutubeplayer.player.controller.state.ControllerState

/**
 * Показан экран перехода к следующему видео; контролы заблокированы.
 */
class NextVideoState : ControllerState()
