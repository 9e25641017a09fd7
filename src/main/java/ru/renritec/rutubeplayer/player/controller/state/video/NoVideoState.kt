package ru.renritec.rutubeplayer.player.controller.state.video

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerStateGroup
import ru.renritec.rutubeplayer.player.controller.state.ad.AdLoadingState
import ru.renritec.rutubeplayer.player.controller.state.ad.AdPlayingState
import ru.renritec.rutubeplayer.player.controller.state.pause.PausedByAdState

/**
 * Видео нет: начальное состояние и состояние после stopCurrentVideo. Реклама останавливается
 * вместе с видео, поэтому рекламные состояния тоже снимаются.
 */
class NoVideoState : ControllerState() {
    override fun group() = ControllerStateGroup.VIDEO

    override fun cancelsPrevState(prevState: ControllerState): Boolean =
        prevState is AdLoadingState || prevState is AdPlayingState || prevState is PausedByAdState
}
