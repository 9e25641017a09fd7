package ru.renritec.rutubeapi.network.vast.model

import java.net.URLDecoder
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

/**
 * Расширение VAST: `<Extension type="skipTime">00:00:05</Extension>`.
 */
@Root(name = "Extension", strict = false)
class VastExtension {

    /**
     * Тип расширения (Allowblock, skipTime, skipTime2, controls, isClickable, linkTxt...)
     */
    @JvmField
    @field:Attribute(name = "type", required = false)
    var type: String? = null

    @field:Text(required = false)
    var value: String? = null

    /**
     * Значение как целое число или null
     */
    fun parseLong(): Long? = value?.trim()?.toLongOrNull()

    /**
     * Значение "ЧЧ:ММ:СС" или число секунд в секундах
     */
    fun parseTimeToSeconds(): Number? = parseVastTime(value)

    /**
     * Значение, раскодированное из URL-кодировки (как есть, если раскодировать нельзя)
     */
    fun decodedString(): String? = value?.trim()?.let {
        try {
            URLDecoder.decode(it, "UTF-8")
        } catch (e: Exception) {
            it
        }
    }
}

/**
 * Время VAST "ЧЧ:ММ:СС(.ммм)", "ММ:СС" или "СС" в секундах; null, если не разобрать.
 */
internal fun parseVastTime(time: String?): Number? {
    val parts = time?.trim()?.takeIf { it.isNotEmpty() }?.split(":") ?: return null
    var seconds = 0.0
    for (part in parts) {
        seconds = seconds * 60 + (part.toDoubleOrNull() ?: return null)
    }
    return seconds
}
