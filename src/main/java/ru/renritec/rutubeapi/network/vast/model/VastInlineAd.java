/*
 * Maps an inline VAST ad read by the Simple XML framework: error and impression URLs as strings,
 * creatives found under a Creatives element and extensions found under an Extensions element.
 * Because strict is false, elements without a mapping are skipped rather than failing the parse.
 * findExtension filters the extensions by type, ignoring case, and returns the first match, or
 * null when the type is null or nothing matches.
 */
package ru.renritec.rutubeapi.network.vast.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class VastInlineAd {

    //        <Error>
    @ElementList(inline = true, entry = "Error", required = false)
    public ArrayList<String> errors;

    @ElementList(inline = true, entry = "Impression", required = false)
    public ArrayList<String> impressions = new ArrayList<String>();

    //        <Creative>
    @ElementList(inline = true, entry = "Creative", required = false)
    @Path("Creatives")
    public List<VastCreative> creatives = new ArrayList<VastCreative>();


    //        <Extension>
    @ElementList(inline = true, entry = "Extension", required = false)
    @Path("Extensions")
    public ArrayList<VastExtension> extensions = new ArrayList<VastExtension>();

    public VastExtension findExtension(String type) {
        final List<VastExtension> extensions = findExtensions(type);
        return extensions == null || extensions.size() == 0 ? null : extensions.get(0);
    }

    private List<VastExtension> findExtensions(String type) {
        if (type == null) {
            return null;
        }
        List<VastExtension> extensions = new ArrayList<VastExtension>();
        for (VastExtension extension : this.extensions) {
            // equalsIgnoreCase is called on the non-null argument, so an extension whose type is
            // null simply fails to match; for example "abc" matches an extension typed "ABC".
            if (type.equalsIgnoreCase(extension.type)) {
                extensions.add(extension);
            }
        }
        return extensions;
    }
}
