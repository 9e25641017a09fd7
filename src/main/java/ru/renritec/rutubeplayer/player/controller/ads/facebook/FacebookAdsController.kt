/*
 * Plays a VAST media file as a Facebook instream video ad inside the player view. play() starts an
 * asynchronous load sized to the view and sets which ad controls are shown. The SDK listener then
 * attaches and shows the ad, or tracks an error; completion and failures go through finishAd,
 * which detaches and destroys the ad view before reporting to adControllerListener. Pause and
 * resume keep only the base tracking behavior.
 */
package ru.renritec.rutubeplayer.player.controller.ads.facebook

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.AdSize
import com.facebook.ads.InstreamVideoAdListener
import com.facebook.ads.InstreamVideoAdView
import ru.renritec.rutubeapi.network.utils.toDp
import ru.renritec.rutubeapi.network.vast.VastEventTracker
import ru.renritec.rutubeapi.network.vast.model.VastMediaFile
import ru.renritec.rutubeplayer.player.controller.RtPlayerView
import ru.renritec.rutubeplayer.player.controller.ads.AdControllerListener
import ru.renritec.rutubeplayer.player.controller.ads.BaseAdController
import ru.renritec.rutubeplayer.player.controller.exception.CreativeInvalidResponseCodeException
import ru.renritec.rutubeplayer.player.controller.exception.CreativeUnknownException
import ru.renritec.rutubeplayer.player.controller.model.AdPlayingInfo

class FacebookAdsController(
    private val selectedMediaFile: VastMediaFile,
    adControllerListener: AdControllerListener,
    vastEventTracker: VastEventTracker,
    adPlayingInfo: AdPlayingInfo,
    private val view: RtPlayerView,
) : BaseAdController(
    adControllerListener = adControllerListener,
    vastEventTracker = vastEventTracker,
    adPlayingInfo = adPlayingInfo,
) {

    /**
     * Created on each play() and null before the first.
     */
    private var adView: InstreamVideoAdView? = null

    override fun play() {
        loadInstreamAd()

        // Skip button and link follow the ad's UI info and default to hidden when it is absent.
        view.setAdSkipButtonVisible(adPlayingInfo.uiInfo?.closeAdButtonVisible ?: false)
        view.setAdLinkVisible(adPlayingInfo.uiInfo?.canOpenLink ?: false)

        // These controls are not used in facebook ads
        view.setAdPlaybackVisible(false)
        view.setAdTimeLeftVisible(false)
        view.setAdTimeLeft(null)
        view.setAdSkipSeconds(0)
    }

    private fun loadInstreamAd() {
        AdSettings.setVisibleAnimation(false)

        val point = view.getViewSize()

        // The media file URL is passed as the placement id, and the ad size is the view size
        // converted with toDp.
        adView = InstreamVideoAdView(
            view.context,
            selectedMediaFile.url,
            AdSize(
                toDp(point.x),
                toDp(point.y)
            )
        )
        val adListener: InstreamVideoAdListener = object : InstreamVideoAdListener {
            override fun onAdVideoComplete(ad: Ad) {
                vastEventTracker.onAdComplete()
                finishAd(null)
            }

            override fun onError(ad: Ad, error: AdError) {
                vastEventTracker.onErrorLoading()
                finishAd(CreativeInvalidResponseCodeException(error.errorCode))
            }

            override fun onAdLoaded(ad: Ad) {
                val loadedAdView = adView
                // A load callback counts only if the view reports a loaded ad; otherwise it is
                // treated as an unknown creative failure.
                if (loadedAdView?.isAdLoaded == true) {
                    view.setAdView(loadedAdView)
                    // Show the ad
                    loadedAdView.show()

                    // Ready and started are reported back to back because the ad is shown at once.
                    adControllerListener.onAdReadyForPlay()
                    adControllerListener.onAdStarted()
                } else {
                    vastEventTracker.onErrorLoading()
                    finishAd(CreativeUnknownException())
                }
            }

            override fun onAdClicked(ad: Ad) {
                // Reported with false, unlike the base link click, which passes true before
                // opening the link.
                vastEventTracker.onClick(false)
            }

            override fun onLoggingImpression(ad: Ad) {
                vastEventTracker.onAdImpression()
            }
        }
        // The listener is set before loadAd so the load callbacks reach it.
        adView?.setAdListener(adListener)

        // Request an ad
        adView?.loadAd()
    }

    /**
     * Returning true keeps the base from tracking a click or calling goToUrl; SDK clicks are
     * tracked in onAdClicked.
     */
    override fun onLinkClick(): Boolean {
        // Link clicks are reported as handled without opening a URL
        return true
    }

    override fun stop() {
        // Does nothing before the first play(); otherwise detaches the ad from the player view
        // before destroying it.
        adView?.let {
            view.setAdView(null)
            adView?.destroy()
        }
    }

    private fun finishAd(exception: Exception?) {
        // Stopping first means the listener is told only after the ad view is removed.
        stop()
        adControllerListener.onAdFinished(exception)
    }
}
