/*
 * A PAUSE-type state that keeps playback stopped after the video reaches its end.
 */
package ru.renritec.rutubeplayer.player.controller.state.pause

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerType

/**
 * Видео закончилось.
 */
class PausedByVideoEnd : ControllerState() {
    override fun type() = ControllerType.PAUSE
}
