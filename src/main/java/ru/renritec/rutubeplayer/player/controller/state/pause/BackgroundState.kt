/*
 * A PAUSE-type state, so video stays stopped while the player is in the background.
 */
package ru.renritec.rutubeplayer.player.controller.state.pause

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerType

/**
 * Плеер свёрнут или скрыт.
 */
class BackgroundState : ControllerState() {
    override fun type() = ControllerType.PAUSE
}
