/*
 * Reads the program date-time from an HLS media playlist as epoch milliseconds, and checks whether
 * a Widevine DRM session can be created on this device.
 */
package ru.renritec.rutubeplayer.player

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Получить дату и время из тега #EXT-X-PROGRAM-DATE-TIME
 *
 * @param mediaPlaylist mediaPlaylist
 * @return дата и время в миллисекундах или null
 */
fun getDateTime(mediaPlaylist: HlsMediaPlaylist?): Long? {
    if (mediaPlaylist == null) return null
    // Null when the playlist has no date-time tag; only the text after the tag prefix reaches the
    // parser.
    val dateTime = findDateTimeTag(mediaPlaylist)
    dateTime?.let {
        // A value that does not match the "yyyy-MM-dd'T'HH:mm:ssZ" pattern throws; the error is
        // printed and the method falls through to null.
        try {
            return sdf.parse(it).time
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return null
}

private const val DATE_TIME = "#EXT-X-PROGRAM-DATE-TIME:"

private val sdf: SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())

private fun findDateTimeTag(mediaPlaylist: HlsMediaPlaylist): String? {
    val list = mediaPlaylist.tags.filter { it.startsWith(DATE_TIME) }.toMutableList()
    // The loop returns on its first pass, so only the first matching tag in playlist order is
    // used.
    for (tag in list) {
        return tag.substring(DATE_TIME.length)
    }
    return null
}

/**
 * Проверка поддержки DRM
 */
fun checkIfDrmSupported(): Boolean {
    var result = false
    try {
        // Creating and at once releasing a Widevine instance is the probe; any Throwable,
        // including linkage errors, leaves the result false.
        FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID).release()
        result = true
    } catch (e: Throwable) {
        // Widevine недоступен
    }
    return result
}
