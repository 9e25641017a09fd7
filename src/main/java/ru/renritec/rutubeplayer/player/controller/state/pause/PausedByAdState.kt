/*
 * A PAUSE-type state that holds the main video stopped while an ad row is shown.
 */
package ru.renritec.rutubeplayer.player.controller.state.pause

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerType

/**
 * Видео остановлено на время рекламного ряда.
 */
class PausedByAdState : ControllerState() {
    override fun type() = ControllerType.PAUSE
}
