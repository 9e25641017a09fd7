/*
 * A PAUSE-type state, so video stays stopped until the user resumes playback.
 */
package ru.renritec.rutubeplayer.player.controller.state.pause

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerType

/**
 * Пауза, поставленная пользователем.
 */
class PausedByUserState : ControllerState() {
    override fun type() = ControllerType.PAUSE
}
