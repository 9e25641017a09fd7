/*
 * Loads one ad's VAST responses ahead of time and hands them to onFinished once two things are
 * true, in either order: the load has completed and callListenerWhenReady has been called. Both
 * paths meet in canCallListener, which also enforces the maxCallCount limit, and clearState
 * cancels the request and resets state so preload can run again.
 */
package ru.renritec.rutubeplayer.player.controller.helper

import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor
import ru.renritec.rutubeapi.network.request.options.RtAdType
import ru.renritec.rutubeapi.network.vast.VastRequest
import ru.renritec.rutubeapi.network.vast.VastRequester
import ru.renritec.rutubeapi.network.vast.VastRequester.VastReqListener
import ru.renritec.rutubeapi.network.vast.VastRequester.VastReqStats
import ru.renritec.rutubeapi.network.vast.VastResponse
import ru.renritec.rutubeplayer.model.ads.RtAd

/**
 * Класс, который подгружает рекламные vast-элементы заранее
 */
class AdPreloader(
    val ad: RtAd,
    networkExecutor: RtNetworkExecutor,
    private val maxCallCount: Int,
    private val parametrizedTemplateFiller: IParametrizedTemplateFiller
) : Comparable<AdPreloader> {

    private var vastRequester: VastRequester = VastRequester(networkExecutor)

    /**
     * Tag of the in-flight request group; cancelRequests clears it, so calling cancelRequests more
     * than once does nothing extra.
     */
    private var requestGroupId: String? = null
    private var isLoaded = false
    private var isPreloadStarted = false
    private var vastResponses: List<VastResponse> = emptyList()
    private var stats: VastReqStats? = null
    private var allowFinish = false
    /**
     * clearState does not reset this count, so deliveries counted against maxCallCount carry
     * across resets.
     */
    private var listenerCalledCount = 0
    private var lastCallMillis: Long? = null

    var onFinished: ((RtAd, List<VastResponse>, VastReqStats) -> Unit)? = null

    var videoProgressWhenTriggered = 0

    fun callListenerWhenReady() {
        allowFinish = true
        canCallListener()
    }

    fun preload() {
        // Repeated calls do nothing until clearState resets the flag.
        if (isPreloadStarted) {
            return
        }
        isPreloadStarted = true

        // The id includes the trigger progress, so set videoProgressWhenTriggered before calling;
        // for example, index 2 at progress 30 gives "<type>-2-30".
        requestGroupId = "${ad.type}-${ad.index}-$videoProgressWhenTriggered"
        val url = parametrizedTemplateFiller.fillParameters(ad.url)
        val request = VastRequest(url, requestGroupId!!)
        // The timeout passed is ad.xmlTimeout multiplied by 1000 and truncated to Int, so 2 gives
        // 2000.
        vastRequester.loadAd(
            request,
            object : VastReqListener {
                override fun onVastLoaded(
                    responses: List<VastResponse>,
                    stats: VastReqStats
                ) {
                    isLoaded = true
                    this@AdPreloader.vastResponses = responses
                    // stats is assigned together with isLoaded, which is what makes the stats!! in
                    // canCallListener hold.
                    this@AdPreloader.stats = stats
                    canCallListener()
                }
            }, (ad.xmlTimeout * 1000).toInt()
        )
    }

    private fun canCallListener() {
        if (allowFinish && isLoaded && !isFinished() && !isMaxCallCountReached()) {
            lastCallMillis = System.currentTimeMillis()
            listenerCalledCount++
            onFinished?.invoke(ad, vastResponses, stats!!)
        }
    }

    fun clearState() {
        cancelRequests()
        isLoaded = false
        isPreloadStarted = false
        lastCallMillis = null
        allowFinish = false
        vastResponses = emptyList()
        stats = null
        onFinished = null
    }

    fun cancelRequests() {
        if (requestGroupId != null) {
            vastRequester.networkExecutor.cancelRequestGroup(requestGroupId!!)
            requestGroupId = null
        }
    }

    override fun compareTo(other: AdPreloader): Int {
        return ad.compareTo(other.ad)
    }

    /**
     * Returns true once the call limit is reached and the last delivery happened after afterTs;
     * the default of 0 accepts any delivery.
     */
    fun isFinished(afterTs: Long = 0): Boolean {
        return isMaxCallCountReached() && (lastCallMillis?.let { it > afterTs } ?: false)
    }

    /**
     * A maxCallCount of 0 or less never counts as reached, so delivery is unlimited; with 2 it
     * becomes true after the second delivery.
     */
    private fun isMaxCallCountReached(): Boolean {
        return maxCallCount in 1..listenerCalledCount
    }
}

/**
 * Keeps the preloaders of one ad type and returns a new list ordered by compareTo, that is, by
 * RtAd ordering.
 */
fun List<AdPreloader>.filterByTypeAndSort(
    type: RtAdType
): List<AdPreloader> {
    return filter { it.ad.type == type }
        .toMutableList()
        .apply { sort() }
}
