/*
 * Builds ad request URLs by replacing each {{name}} placeholder in a template with a value taken
 * from the track info, the options response, the player state or the device, then substitutes
 * %%pmid%%. The two bucket helpers turn the video duration and the player size into the id strings
 * used by the puid41 and puid42 placeholders.
 */
package ru.renritec.rutubeplayer.player.controller.helper

import android.os.Build
import android.text.TextUtils
import java.util.Calendar
import java.util.Random
import java.util.regex.Matcher
import java.util.regex.Pattern
import ru.renritec.rutubeapi.network.request.options.RtOptionsResponse
import ru.renritec.rutubeapi.network.request.trackinfo.RtPlayTrackinfoResponse

/**
 * Разобрать параметры и вместо них вставить конкретные значения из запроса trackinfo и переданных параметров
 */
internal fun fillParaterizedString(
    source: String?,
    trackinfoResponse: RtPlayTrackinfoResponse?,
    optionsResponse: RtOptionsResponse?,
    positionSec: Long,
    watchTime: Long,
    playerWidth: Int,
    playerHeight: Int,
    isFullscreen: Boolean,
    diagonalInches: Float,
    appGuid: String,
    sessionId: String,
    playWhenReady: Boolean,
    pid: String,
    mid: String,
    userId: Long?,
    advertisingId: String?,
    referer: String?,
    pmid: String?
): String? {
    // A null template yields null; every other path returns a string.
    if (source == null) return null

    val trackid = trackinfoResponse?.id ?: ""
    // The calendar is read once, so pw, pd and pv all describe the same moment in the device's
    // default time zone.
    val cal = Calendar.getInstance()

    // Tag ids are joined with spaces for the pk placeholder; tags with a null id are skipped.
    val tgaTags: MutableList<String> = ArrayList()
    trackinfoResponse?.tags?.filter { it.id != null }?.forEach {
        tgaTags.add(it.id.toString())
    }

    var newSource: String = source

    // The reluctant group matches each placeholder on its own, so "{{a}}x{{b}}" yields a and then
    // b rather than one span.
    val p = Pattern.compile("(\\{\\{(.*?)\\}\\})")
    // The matcher scans the original template while replacements go into newSource, so substituted
    // values are never rescanned.
    val m: Matcher = p.matcher(newSource)
    while (m.find()) {
        val nodeStr = m.group(1)
        // Names not listed below keep this empty value, so unknown placeholders are removed from
        // the result.
        var value = ""
        when (m.group(2)) {
            "unixtime" -> value = (System.currentTimeMillis() / 1000).toString()
            "date_now" -> value = System.currentTimeMillis().toString()
            "contentId", "eid1" -> value = trackid
            "trackid" -> value = trackinfoResponse?.track_id?.toString() ?: ""
            "viewer_id" -> value = userId?.toString() ?: ""
            "advertiser_id" -> value = advertisingId ?: ""
            "contentCurrentPosition", "second" -> value = positionSec.toString()
            "contentDuration" -> value = trackinfoResponse?.duration?.toString() ?: ""
            "contentTitle" -> value = trackinfoResponse?.formattedTitle ?: ""
            "dl" -> value = referer ?: "http://renritec.ru"
            "random", "random_int" -> value = Random().nextInt(Int.MAX_VALUE).toString()
            "puid2" -> value = trackinfoResponse?.category?.id?.toString() ?: ""
            "puid3" -> value = trackinfoResponse?.author?.id?.toString() ?: ""
            "puid4" -> value = "0"
            "preview" -> value = ""
            "puid23" -> value = ""
            "puid24" -> value = ""
            "puid32" -> value =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) "2" else "3";
            "puid36" -> value = if (diagonalInches >= 6.5) "4" else "3";
            "puid39" -> value = if (isFullscreen) "0" else "1";
            "puid41" -> value = getVideoDurationId(trackinfoResponse?.duration ?: 0)
            "puid42" -> value = getVideoSizeId(playerWidth, playerHeight)
            "watchtime" -> value = (watchTime).toString()
            "pid" -> value = pid
            "pw" -> value = cal.get(Calendar.DAY_OF_WEEK).toString()
            "pd" -> value = cal.get(Calendar.DAY_OF_MONTH).toString()
            "pv" -> value = cal.get(Calendar.HOUR_OF_DAY).toString()
            "pk" -> value = TextUtils.join(" ", tgaTags)
            "target" -> value = "mobile"
            "fts" -> value =
                (positionSec + (optionsResponse?.fts ?: 0)).toString()
            "contentAutoplay" -> value = if (playWhenReady) "1" else "0"
            "player_code" -> value = "3"
            "mid" -> value = mid
            "eid2" -> value = sessionId
            "cid" -> value = appGuid
            "live" -> value = if (optionsResponse?.live_streams == null) "0" else "1"
        }
        // replace swaps every occurrence, so a repeated placeholder is filled on its first match
        // and later matches find nothing left to replace.
        newSource = newSource.replace(nodeStr, value)
    }
    // When pmid is null, the %%pmid%% token is left in place.
    return if (pmid != null) newSource.replace("%%pmid%%", pmid) else newSource
}

internal fun getVideoDurationId(_durationMillis: Long): String {
    // The input is divided by 1000 and truncated, then bucketed by upper bound; for example, 95000
    // gives 95, which falls below 120 and returns "3".
    val duration = _durationMillis / 1000
    if (duration < 30) {
        return "0"
    } else if (duration < 60) {
        return "1"
    } else if (duration < 90) {
        return "2"
    } else if (duration < 120) {
        return "3"
    } else if (duration < 180) {
        return "4"
    } else if (duration < 240) {
        return "5"
    } else if (duration < 300) {
        return "6"
    } else if (duration < 600) {
        return "7"
    } else if (duration < 900) {
        return "8"
    } else if (duration < 1800) {
        return "9"
    } else if (duration < 3600) {
        return "10"
    } else if (duration < 5400) {
        return "11"
    } else if (duration < 7200) {
        return "12"
    } else {
        return "13"
    }
}

internal fun getVideoSizeId(_width: Int, _height: Int): String {
    // Any zero dimension returns "4" before the size checks.
    if (_width == 0 || _height == 0) {
        return "4"
    }
    // Checks run from the smallest size up, and a dimension below a threshold stops at that
    // bucket, so width and height must both reach a size. For example, 1280x600 passes the 960x540
    // check but fails the height of 720 and returns "2".
    if (_width < 400 || _height < 225) {
        return "5"
    }
    if (_width < 640 || _height < 360) {
        return "0"
    }
    if (_width < 960 || _height < 540) {
        return "1"
    }
    return if (_width < 1280 || _height < 720) {
        "2"
    } else {
        "3"
    }
}
