/*
 * Turns a chain of VAST responses into playback decisions for one ad. selectCreativeAndMediaFile
 * picks a creative and media file from the final VAST, using selectMediaFile to choose by screen
 * width. handleAd then combines that choice with extensions found across the chain into an
 * AdPlayingInfo with skip, click and block settings. isMidrollReached and isProgressReached are
 * timing checks that decide when a midroll or a progress point fires.
 */
package ru.renritec.rutubeplayer.player.controller.helper

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlin.math.min
import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor
import ru.renritec.rutubeapi.network.request.base.createUniqueId
import ru.renritec.rutubeapi.network.request.options.RtAdType
import ru.renritec.rutubeapi.network.vast.PixelRequest
import ru.renritec.rutubeapi.network.vast.VastResponse
import ru.renritec.rutubeapi.network.vast.model.VastExtension
import ru.renritec.rutubeapi.network.vast.model.VastMediaFile
import ru.renritec.rutubeapi.network.vast.model.VastRoot
import ru.renritec.rutubeplayer.model.ads.RtAd
import ru.renritec.rutubeplayer.model.ads.RtAdContentType
import ru.renritec.rutubeplayer.model.ads.parseSupportedContentType
import ru.renritec.rutubeplayer.model.ads.SelectedVastCreativeMediaFile
import ru.renritec.rutubeplayer.player.controller.model.AdPlayingInfo
import ru.renritec.rutubeplayer.player.controller.model.VastUiInfo

/**
 * Empty, failing or unusable input, including any thrown exception, yields AdPlayingInfo(false, 0,
 * ad); a noBanner last response yields true without UI info.
 */
fun handleAd(
    ad: RtAd,
    responses: List<VastResponse>,
    selectedMediaFile: SelectedVastCreativeMediaFile?,
    optionsIsMobile: Boolean,
    vastExecutor: RtNetworkExecutor
): AdPlayingInfo = try {
    if (responses.isEmpty()) AdPlayingInfo(false, 0, ad)
    else if (responses.any { it.vast?.isError() == true }) {
        // Sends a GET pixel to every error URL in every response of the chain, not only the
        // failing one.
        responses.mapNotNull { it.vast?.errors }.flatten().forEach {
            vastExecutor.execute(PixelRequest(it, METHOD.GET.name, null))
        }
        AdPlayingInfo(false, 0, ad)
    } else if (responses.last().noBanner) AdPlayingInfo(true, 0, ad)
    else if (!responses.last().noAd && selectedMediaFile != null) {
        val lastVast = responses.last().vast
        val selectedAd = lastVast?.ad?.firstOrNull()
        val selectedCreative = selectedAd?.inLine?.creatives?.getOrNull(selectedMediaFile.selectedCreativeIndex)
        val selectedMediaFileItem = selectedCreative?.mediaFiles?.getOrNull(selectedMediaFile.selectedMediaFileIndex)
        val mediaBitrate = selectedMediaFileItem?.bitrate
        val mediaUrl = selectedMediaFileItem?.url
        // A missing or unparsable Allowblock counts as allowed; only an explicit 0 forbids it.
        val allowBlock = responses.findExtension("Allowblock")?.parseLong()
            ?.let { it != 0L } ?: true
        val duration = selectedCreative?.parseDurationToSeconds()?.toInt() ?: 0
        val skipTime = responses.findExtension("skipTime")?.parseTimeToSeconds()?.toInt()
        val skipTime2 = responses.findExtension("skipTime2")?.parseTimeToSeconds()?.toInt()
        // Desktop uses the smaller of skipTime and skipTime2, or whichever exists; mobile uses
        // skipTime2 only. With only skipTime 10, desktop gets 10 and mobile gets null.
        val skipTimeRemap = if (!optionsIsMobile) {
            if (skipTime != null && skipTime2 != null) {
                // выбора скип тайма - выбирать минимальный
                min(skipTime, skipTime2)
            } else skipTime2 ?: skipTime
        } else skipTime2
        // The skip point never exceeds the duration and equals it when no skip time exists. The
        // stored offset is three seconds earlier, clamped at 0: duration 30 and skip 5 give 5 and
        // 2; skip 2 gives -1, then 0.
        val canBeSkip = min(duration, skipTimeRemap ?: duration)
        var selectedCreativeSkipTimeSeconds: Int =
            if (canBeSkip == 0) 0 else canBeSkip - 3

        if (selectedCreativeSkipTimeSeconds < 0) {
            selectedCreativeSkipTimeSeconds = 0
        }

        // A missing isClickable makes the ad not clickable, as does controls set to 0.
        val isClickable =
            !(responses.findExtension("controls")?.parseLong() == 0L) &&
                    responses.findExtension("isClickable")?.parseLong() == 1L

        AdPlayingInfo(
            allowBlock,
            selectedCreativeSkipTimeSeconds,
            ad,
            VastUiInfo(
                responses.findExtension("controls")?.parseLong() == 0L,
                duration > skipTimeRemap ?: duration,
                isClickable,
                selectedCreative?.clickThrough?.getOrNull(0),
                canBeSkip,
                responses.findExtension("linkTxt")?.decodedString()
            ),
            responses.mapNotNull { it.vast },
            createUniqueId(),
            mediaUrl,
            mediaBitrate,
        )
    } else AdPlayingInfo(false, 0, ad)
} catch (ex: Exception) {
    ex.printStackTrace()
    AdPlayingInfo(false, 0, ad)
}

/**
 * Ищет расширение сначала в ответах, где меньше двух объявлений, затем в остальных.
 * В каждом ответе InLine проверяется раньше Wrapper.
 */
private fun List<VastResponse>.findExtension(name: String): VastExtension? =
    filter { (it.vast?.ad?.size ?: 0) < 2 }.plus(filter { (it.vast?.ad?.size ?: 0) >= 2 })
        .mapNotNull { it.vast?.ad?.firstOrNull()?.inLine?.findExtension(name) ?: it.vast?.ad?.firstOrNull()?.wrapper?.findExtension(name) }
        .firstOrNull()

fun selectMediaFile(
    applicationContext: Context,
    mediaFiles: List<VastMediaFile>?
): VastMediaFile? {
    // The default display's width in pixels is the upper bound for a media file's width.
    val metrics = DisplayMetrics()
    with(applicationContext) {
        val manager =
            getSystemService(Context.WINDOW_SERVICE) as WindowManager
        manager.defaultDisplay.getMetrics(metrics)
    }

    var maxQualityMediaFile: VastMediaFile? = null
    // The first file is kept unconditionally; a later file replaces it only if its width is known,
    // larger than the current choice and smaller than the screen. Screen 1080 with widths 640,
    // 1280, 960 gives 960. A null or empty list gives null.
    mediaFiles?.forEach { mediaFile ->
        maxQualityMediaFile?.let {
            if (mediaFile.width ?: return@forEach <= maxQualityMediaFile!!.width!! || mediaFile.width!! >= metrics.widthPixels)
                return@forEach
        }

        maxQualityMediaFile = mediaFile
    }

    return maxQualityMediaFile
}

/**
 * True only on the call where the value crosses point: prev 9, point 10, cur 10 is true, and a
 * following call with prev 10 is false, so each point fires once.
 */
fun <T : Comparable<T>> isProgressReached(prevVal: T, point: T, curVal: T): Boolean =
    prevVal < point && curVal >= point

fun isMidrollReached(second: Int, ad: RtAd): Boolean =
    when {
        ad.type != RtAdType.MIDROLL || ad.count == 0 -> false
        second < ad.start -> false
        // With zero delay only a single midroll at exactly start seconds fires.
        ad.delay.toInt() == 0 -> ad.count == 1 && ad.start.toInt() == second
        else -> {
            // Midrolls fire every delay seconds from start, count times: start 60, delay 300,
            // count 3 fires at 60, 360 and 660; at 960 the quotient 3 is not below 3.
            val time = second - ad.start.toInt()
            time / ad.delay.toInt() < ad.count && time % ad.delay.toInt() == 0
        }
    }

fun selectCreativeAndMediaFile(
    finalVast: VastRoot?,
    applicationContext: Context
): SelectedVastCreativeMediaFile? {

    // A null VAST yields false here, so only an unwrapped, error-free VAST is searched.
    val noError =
        finalVast?.containWrappers() == false && finalVast?.isError() == false

    noError.let { it || return null }

    // Creatives are tried in order, each by priority VPAID JavaScript, MRAID, fbaudience, then
    // MP4, and the first hit returns. Every candidate needs a non-blank URL.
    finalVast?.ad?.firstOrNull()?.inLine?.creatives?.forEachIndexed { index, creative ->

        val vpaidJavaScriptMediaFiles = creative.mediaFiles.toList().filter {
            it.contentType.parseSupportedContentType() == RtAdContentType.JAVASCRIPT
                    && it.apiFramework == "VPAID" && !(it.url.isNullOrBlank())
        }
        // The returned index points into the creative's full media file list, not the filtered
        // one, which is how handleAd looks it up.
        selectMediaFile(applicationContext, vpaidJavaScriptMediaFiles)?.let { return SelectedVastCreativeMediaFile(
            selectedCreativeIndex = index,
            selectedMediaFileIndex = creative.mediaFiles.indexOf(it),
            RtAdContentType.JAVASCRIPT
        ) }

        val mraidJavaScriptMediaFiles = creative.mediaFiles.toList().filter {
            it.apiFramework == "MRAID" && !(it.url.isNullOrBlank())
        }
        selectMediaFile(applicationContext, mraidJavaScriptMediaFiles)?.let {
            // An MRAID file with an unsupported content type is treated as HTML.
            val type = (it.contentType.parseSupportedContentType() ?: RtAdContentType.HTML)
            return SelectedVastCreativeMediaFile(
            selectedCreativeIndex = index,
                selectedMediaFileIndex = creative.mediaFiles.indexOf(it),
                type
            )
        }

        val fbaudienceMediaFiles = creative.mediaFiles.toList().filter {
            it.apiFramework == "fbaudience" && !(it.url.isNullOrBlank())
        }
        selectMediaFile(applicationContext, fbaudienceMediaFiles)?.let {
            val type = (it.contentType.parseSupportedContentType() ?: RtAdContentType.FBAUDIENCE)
            return SelectedVastCreativeMediaFile(
            selectedCreativeIndex = index,
            selectedMediaFileIndex = creative.mediaFiles.indexOf(it),
                type
            )
        }

        val mediaFiles = creative.mediaFiles.toList().filter {
            it.contentType.parseSupportedContentType() == RtAdContentType.MP4
                    && !(it.url.isNullOrBlank())
        }
        selectMediaFile(applicationContext, mediaFiles)?.let { return SelectedVastCreativeMediaFile(
            selectedCreativeIndex = index,
            selectedMediaFileIndex = creative.mediaFiles.indexOf(it),
            RtAdContentType.MP4
        ) }
    }
    // No creative offered a usable file of any of the four kinds.
    return null
}
