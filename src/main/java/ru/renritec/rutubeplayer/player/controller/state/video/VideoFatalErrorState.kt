/*
 * Controller state in the video group for a fatal error, holding the error for the player controls
 * and optional playback info; it cancels any previous state except background and lost-audio-focus
 * states.
 */
package ru.renritec.rutubeplayer.player.controller.state.video

import ru.renritec.rutubeplayer.model.VideoPlaybackInfo
import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerStateGroup
import ru.renritec.rutubeplayer.player.controller.state.pause.BackgroundState
import ru.renritec.rutubeplayer.player.controller.state.pause.LostAudioFocusState
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerControlsError

class VideoFatalErrorState(
    val playerControlsError: PlayerControlsError,
    val playbackInfo: VideoPlaybackInfo? = null
) : ControllerState() {
    override fun group() = ControllerStateGroup.VIDEO

    override fun cancelsPrevState(prevState: ControllerState): Boolean {
        // For example, a LostAudioFocusState prevState yields false, and any other state yields
        // true.
        return prevState is BackgroundState == false &&
                prevState is LostAudioFocusState == false
    }
}
