/*
 * An ad-loading state in the AD group, which replaces any other active ad state.
 */
package ru.renritec.rutubeplayer.player.controller.state.ad

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerStateGroup

/**
 * Загружается реклама (VAST и креатив).
 */
class AdLoadingState : ControllerState() {
    override fun group() = ControllerStateGroup.AD
}
