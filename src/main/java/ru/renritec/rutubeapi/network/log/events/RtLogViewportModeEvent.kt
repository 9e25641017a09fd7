/*
 * Logs a viewport change as "viewport_mode"; for example, FULLSCREEN is sent as "fullscreen".
 */
package ru.renritec.rutubeapi.network.log.events

import java.util.Locale

/**
 * Смена режима экрана плеера.
 */
class RtLogViewportModeEvent(val mode: RtLogViewportMode) :
    RtLogEvent("viewport_mode", "mode" to mode.name.lowercase(Locale.ROOT)) {

    enum class RtLogViewportMode { FULLSCREEN, PORTRAIT }
}
