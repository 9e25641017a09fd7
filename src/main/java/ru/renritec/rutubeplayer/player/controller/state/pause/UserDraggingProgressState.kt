/*
 * A PAUSE-type state, so video stays stopped while the user drags the progress thumb.
 */
package ru.renritec.rutubeplayer.player.controller.state.pause

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerType

/**
 * Пользователь тянет ползунок прогресса.
 */
class UserDraggingProgressState : ControllerState() {
    override fun type() = ControllerType.PAUSE
}
