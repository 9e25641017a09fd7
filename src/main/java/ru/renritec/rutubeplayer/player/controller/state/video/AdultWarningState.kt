/*
 * A VIDEO-group state that replaces the current video state while the adult warning waits for
 * confirmation.
 */
package ru.renritec.rutubeplayer.player.controller.state.video

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerStateGroup

/**
 * Показано предупреждение 18+, ждём подтверждения возраста.
 */
class AdultWarningState : ControllerState() {
    override fun group() = ControllerStateGroup.VIDEO
}
