/*
 * Maps a VAST Wrapper element with Simple XML. It holds the URI of the next VAST tag and this
 * wrapper's own Error, Impression, Creative and Extension entries. Error and Impression entries
 * are read inline under Wrapper. Every list starts empty, so it is never null.
 */
package ru.renritec.rutubeapi.network.vast.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

/**
 * Обёртка `<Wrapper>`: адрес следующего VAST и свои пиксели (Impression, Error, события креативов).
 */
@Root(name = "Wrapper", strict = false)
class VastWrapper {

    @field:Element(name = "VASTAdTagURI", required = false)
    var vastAdTagUri: String? = null

    @field:ElementList(entry = "Error", inline = true, required = false)
    var errors: List<String> = ArrayList()

    @field:ElementList(entry = "Impression", inline = true, required = false)
    var impressions: List<String> = ArrayList()

    /**
     * The Path annotation reads these Creative entries from inside a Creatives element, not
     * directly under Wrapper.
     */
    @field:ElementList(entry = "Creative", inline = true, required = false)
    @field:Path("Creatives")
    var creatives: List<VastCreative> = ArrayList()

    @field:ElementList(entry = "Extension", inline = true, required = false)
    @field:Path("Extensions")
    var extensions: List<VastExtension> = ArrayList()

    /**
     * Первое расширение с таким типом (без учёта регистра) или null
     */
    fun findExtension(name: String): VastExtension? = extensions.firstOrNull { name.equals(it.type, true) }
}
