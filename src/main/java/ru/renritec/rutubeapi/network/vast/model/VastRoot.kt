package ru.renritec.rutubeapi.network.vast.model

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "VAST", strict = false)
class VastRoot {
    @field:ElementList(entry = "Error", inline = true, required = false)
    var errors: List<String>? = null

    /**
     * A missing Ad element leaves this null rather than empty, and the checks below treat null and
     * empty alike.
     */
    @field:ElementList(entry = "Ad", inline = true, required = false)
    var ad: ArrayList<VastAd>? = null

    // проверка на валид
    fun isError() = !errors.isNullOrEmpty()

    // проверим - один ВАСТ или несколько
    // финальный только если он один, не является Враппером и содержит InLine
    fun isFinalVast() = ad?.singleOrNull()?.let { it.wrapper == null && it.inLine != null } ?: false

    // проверяем что вообще на обертке
    fun containWrappers() = ad?.firstOrNull()?.wrapper != null
}
