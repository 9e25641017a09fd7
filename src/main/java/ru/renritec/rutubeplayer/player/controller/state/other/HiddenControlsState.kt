package ru.renritec.rutubeplayer.player.controller.state.other

import ru.renritec.rutubeplayer.player.controller.state.ControllerState

/**
 * Контролы скрыты.
 */
class HiddenControlsState : ControllerState()
