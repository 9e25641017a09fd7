/*
 * A PAUSE-type state, so video stays stopped while another app holds the audio focus.
 */
package ru.renritec.rutubeplayer.player.controller.state.pause

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerType

/**
 * Аудиофокус отдан другому приложению.
 */
class LostAudioFocusState : ControllerState() {
    override fun type() = ControllerType.PAUSE
}
