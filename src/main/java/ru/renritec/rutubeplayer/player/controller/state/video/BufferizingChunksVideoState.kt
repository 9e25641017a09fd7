package ru.renritec.rutubeplayer.player.controller.state.video

import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerStateGroup

/**
 * Плеер буферизует куски видео (старт, перемотка, опустевший буфер).
 */
class BufferizingChunksVideoState : ControllerState() {
    override fun group() = ControllerStateGroup.VIDEO
}
