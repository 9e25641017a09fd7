package ru.renritec.rutubeapi.network.vast.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

/**
 * Файл креатива: `<MediaFile type="video/mp4" width="640" height="360" bitrate="500"
 * apiFramework="...">адрес</MediaFile>`.
 */
@Root(name = "MediaFile", strict = false)
class VastMediaFile {

    @field:Text(required = false)
    var rawUrl: String? = null

    /**
     * Адрес файла (для fbaudience - id места размещения)
     */
    val url: String?
        get() = rawUrl?.trim()

    @field:Attribute(name = "width", required = false)
    var width: Int? = null

    @field:Attribute(name = "bitrate", required = false)
    var bitrate: String? = null

    /**
     * mime type файла (атрибут type)
     */
    @field:Attribute(name = "type", required = false)
    var contentType: String? = null

    @field:Attribute(name = "apiFramework", required = false)
    var apiFramework: String? = null
}
