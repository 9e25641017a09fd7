/*
 * An ad-playing state in the AD group, which replaces the ad-loading state while active.
 */
package ru.renritec.rutubeplayer.player.controller.state.ad

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerStateGroup

/**
 * Реклама готова и проигрывается.
 */
class AdPlayingState : ControllerState() {
    override fun group() = ControllerStateGroup.AD
}
