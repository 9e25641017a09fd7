/*
 * A VIDEO-group state that replaces the options-loading state once the stream is chosen and sent.
 */
package ru.renritec.rutubeplayer.player.controller.state.video

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerStateGroup

/**
 * Поток выбран, плеер загружает манифест.
 */
class ObtainingManifestVideoState : ControllerState() {
    override fun group() = ControllerStateGroup.VIDEO
}
