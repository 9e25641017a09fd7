/*
 * Maps a VAST Creative element with Simple XML; every field is read from under Linear through
 * @Path, so a creative without Linear keeps its defaults. strict=false lets unknown elements and
 * attributes pass. VastEventTracker fires pixels from trackingEvents and clickTracking, and
 * parseVastTime converts duration.
 */
package ru.renritec.rutubeapi.network.vast.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

/**
 * Креатив `<Creative><Linear>`: длительность, файлы, события отслеживания и клики.
 * Креатив без Linear (companion, non-linear) остаётся пустым.
 */
@Root(name = "Creative", strict = false)
class VastCreative {

    @field:Element(name = "Duration", required = false)
    @field:Path("Linear")
    var duration: String? = null

    /**
     * inline=true means the MediaFile entries sit directly under MediaFiles; when they are absent
     * the initial empty list stays.
     */
    @field:ElementList(entry = "MediaFile", inline = true, required = false)
    @field:Path("Linear/MediaFiles")
    var mediaFiles: List<VastMediaFile> = ArrayList()

    @field:ElementList(entry = "Tracking", inline = true, required = false)
    @field:Path("Linear/TrackingEvents")
    var trackingEvents: List<Tracking> = ArrayList()

    /**
     * Unlike the other lists, this defaults to null, so readers must handle null.
     */
    @field:ElementList(entry = "ClickThrough", inline = true, required = false)
    @field:Path("Linear/VideoClicks")
    var clickThrough: List<String>? = null

    @field:ElementList(entry = "ClickTracking", inline = true, required = false)
    @field:Path("Linear/VideoClicks")
    var clickTracking: List<String> = ArrayList()

    /**
     * Длительность креатива в секундах
     */
    fun parseDurationToSeconds(): Number? = parseVastTime(duration)

    /**
     * `<Tracking event="start">адрес</Tracking>`
     */
    @Root(name = "Tracking", strict = false)
    class Tracking {
        @field:Attribute(name = "event", required = false)
        var event: String? = null

        // The element text is the pixel url and may contain surrounding whitespace, which
        // VastEventTracker trims.
        @field:Text(required = false)
        var url: String? = null
    }
}
