/*
 * Maps one VAST Ad element; either the Wrapper or the InLine child may be absent, leaving that
 * field null.
 */
package ru.renritec.rutubeapi.network.vast.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(strict = false)
class VastAd {

    @field:Element(name = "Wrapper", required = false)
    var wrapper: VastWrapper? = null

    @field:Element(name = "InLine", required = false)
    var inLine: VastInlineAd? = null

}
