/*
 * Base for ad players: subclasses supply play and stop, while this class turns changes of the
 * pause flag into pause or resume tracking calls and handles link clicks and skipping through the
 * shared listener.
 */
package ru.renritec.rutubeplayer.player.controller.ads

import ru.renritec.rutubeapi.network.vast.VastEventTracker
import ru.renritec.rutubeplayer.player.controller.model.AdPlayingInfo

abstract class BaseAdController(
    val adControllerListener: AdControllerListener,
    val vastEventTracker: VastEventTracker,
    val adPlayingInfo: AdPlayingInfo,
) {

    abstract fun play()

    abstract fun stop()

    var isPaused: Boolean = false
        set(value) {
            val oldValue = field
            field = value

            // Hooks fire only on a real transition, so setting the same value twice reports
            // nothing.
            if (!oldValue && value) {
                pause()
            } else if (oldValue && !value) {
                resume()
            }
        }
    val isControlsHidden: Boolean
        get() = adPlayingInfo.uiInfo?.controlsHidden ?: false

    open fun onLinkClick(): Boolean {
        return if (adPlayingInfo.uiInfo?.canOpenLink == true) {
            vastEventTracker.onClick(true)
            // A null link makes the function return false after the click has already been
            // tracked.
            adControllerListener.goToUrl(adPlayingInfo.uiInfo?.linkToGo?.trim() ?: return false)
            true
        } else {
            false
        }
    }

    open fun onSkip() {
        // Skipping stops playback first, then reports the finish with no error.
        stop()
        adControllerListener.onAdFinished(null)
    }

    protected open fun pause() {
        vastEventTracker.adPaused()
    }

    protected open fun resume() {
        vastEventTracker.adResumed()
    }
}
