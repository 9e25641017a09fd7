/*
 * A VIDEO-group state that is active while the options and trackinfo requests are in flight.
 */
package ru.renritec.rutubeplayer.player.controller.state.video

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerStateGroup

/**
 * Идут запросы options и trackinfo.
 */
class ObtainingOptionsState : ControllerState() {
    override fun group() = ControllerStateGroup.VIDEO
}
