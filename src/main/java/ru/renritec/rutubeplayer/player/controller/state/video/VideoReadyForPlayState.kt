package ru.renritec.rutubeplayer.player.controller.state.video

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerStateGroup

/**
 * Видео готово к проигрыванию и играет, если нет пауз.
 */
class VideoReadyForPlayState : ControllerState() {
    override fun group() = ControllerStateGroup.VIDEO
}
