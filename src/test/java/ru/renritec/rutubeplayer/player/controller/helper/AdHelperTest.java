/*
 * Tests AdHelper's Kotlin top-level functions on VAST documents that Simple XML's Persister parses
 * from strings, which are built by small helpers for media files, linear creatives and inline ads
 * with extensions. The tests cover choosing a creative and media file, handleAd turning a
 * wrapper-plus-inline chain into AdPlayingInfo with skip and UI settings taken from extensions,
 * the midroll schedule check, and filling URL macros from track info and options.
 */
package ru.renritec.rutubeplayer.player.controller.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import ru.renritec.rutubeapi.network.common.SCHEME;
import ru.renritec.rutubeapi.network.endpoint.RenritecEndpoint;
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor;
import ru.renritec.rutubeapi.network.request.options.RtAdType;
import ru.renritec.rutubeapi.network.request.options.RtOptionsResponse;
import ru.renritec.rutubeapi.network.request.trackinfo.RtPlayTrackinfoResponse;
import ru.renritec.rutubeapi.network.vast.VastResponse;
import ru.renritec.rutubeapi.network.vast.model.VastRoot;
import ru.renritec.rutubeplayer.model.ads.RtAd;
import ru.renritec.rutubeplayer.model.ads.RtAdContentType;
import ru.renritec.rutubeplayer.model.ads.SelectedVastCreativeMediaFile;
import ru.renritec.rutubeplayer.player.controller.model.AdPlayingInfo;
import ru.renritec.rutubeplayer.player.controller.model.VastUiInfo;

/** S11: creative and media-file choice, skip time and UI from VAST extensions, midroll points, URL macros. */
@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    /**
     * The preroll ad used in every handleAd case.
     */
    private static final RtAd AD = new RtAd("u", RtAdType.PREROLL, 0, 0f, 0, 0f, false, 5f, 10f, "preroll");

    private static VastRoot vast(String body) throws Exception {
        // Wraps the body in a VAST 3.0 root; false turns off Persister's strict mode, so elements
        // the model does not map are ignored.
        return new Persister().read(VastRoot.class, "<VAST version=\"3.0\">" + body + "</VAST>", false);
    }

    private static String file(String type, String width, String url) {
        // The apiFramework is "fbaudience" only for type "fb" and empty for every other type.
        return "<MediaFile type=\"" + type + "\" width=\"" + width + "\" apiFramework=\"" + (type.equals("fb") ? "fbaudience" : "")
                + "\">" + url + "</MediaFile>";
    }

    private static String creative(String duration, String... files) {
        return "<Creative><Linear><Duration>" + duration + "</Duration><MediaFiles>" + String.join("", files)
                + "</MediaFiles><VideoClicks><ClickThrough>https://adv/page</ClickThrough></VideoClicks></Linear></Creative>";
    }

    /**
     * Extensions come in as alternating type and value pairs, so an odd-length array would fail on
     * extensions[i + 1].
     */
    private static String inline(String creatives, String... extensions) {
        StringBuilder b = new StringBuilder("<Ad><InLine><Creatives>" + creatives + "</Creatives><Extensions>");
        for (int i = 0; i < extensions.length; i += 2)
            b.append("<Extension type=\"").append(extensions[i]).append("\">").append(extensions[i + 1]).append("</Extension>");
        return b.append("</Extensions></InLine></Ad>").toString();
    }

    /**
     * Passes the application context, from which the selection reads the screen width.
     */
    private static SelectedVastCreativeMediaFile select(String body) throws Exception {
        return AdHelperKt.selectCreativeAndMediaFile(vast(body), RuntimeEnvironment.getApplication());
    }

    @Test
    public void picksFirstPlayableCreativeAndWidestFileUnderScreen() throws Exception {
        int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // Creative 0 holds only an image, so it is skipped. In creative 1, file 0 has a blank URL,
        // file 2 (screen - 1 px) is the widest file below the screen width, and file 3, at exactly
        // the screen width, is excluded. The result is (1, 2), and the video/x-mp4 type still
        // counts as MP4.
        assertEquals(new SelectedVastCreativeMediaFile(1, 2, RtAdContentType.MP4), select(inline(
                creative("00:00:10", file("image/png", "100", "https://m/a.png"))
                        + creative("00:00:10", file("video/mp4", "100", " "), file("video/mp4", "100", "https://m/1.mp4"),
                        file("video/x-mp4", String.valueOf(screen - 1), "https://m/2.mp4"),
                        file("video/mp4", String.valueOf(screen), "https://m/3.mp4")))));
        // The fbaudience file at index 1 is chosen over the MP4 listed before it.
        assertEquals(new SelectedVastCreativeMediaFile(0, 1, RtAdContentType.FBAUDIENCE), select(inline(
                creative("00:00:10", file("video/mp4", "100", "https://m/1.mp4"), file("fb", "100", "123_456")))));
        // A document with a top-level Error element gives null, even though it also holds a
        // playable inline ad.
        assertNull(select("<Error>https://e</Error>" + inline(creative("00:00:10", file("video/mp4", "100", "https://m/1.mp4")))));
        // A document with only a wrapper has no creative, so the result is null.
        assertNull(select("<Ad><Wrapper><VASTAdTagURI>https://n</VASTAdTagURI></Wrapper></Ad>"));
    }

    /**
     * Builds a two-response chain, a wrapper followed by an inline ad with a 30 s creative, with
     * the selection pointing at creative 0, file 0. The mobile flag decides which skip extension
     * applies.
     */
    private static AdPlayingInfo handle(boolean mobile, String... extensions) throws Exception {
        List<VastResponse> responses = new ArrayList<>();
        responses.add(new VastResponse(vast("<Ad><Wrapper><VASTAdTagURI>https://n</VASTAdTagURI></Wrapper></Ad>")));
        responses.add(new VastResponse(vast(inline(creative("00:00:30", file("video/mp4", "100", "https://m/1.mp4")), extensions))));
        RtNetworkExecutor executor = new RtNetworkExecutor(RuntimeEnvironment.getApplication(),
                new RenritecEndpoint("renritec.ru", "api/", SCHEME.https), false, null, null);
        return AdHelperKt.handleAd(AD, responses, new SelectedVastCreativeMediaFile(0, 0, RtAdContentType.MP4), mobile, executor);
    }

    @Test
    public void skipTimeAndUiFromExtensions() throws Exception {
        String[] ext = {"skipTime", "00:00:10", "skipTime2", "00:00:20", "isClickable", "1", "linkTxt", "%D0%A1%D0%B0%D0%B9%D1%82"};
        AdPlayingInfo desktop = handle(false, ext);
        assertTrue(desktop.getAllowedNextRequest());
        // The request time is the skip time minus 3: 10 gives 7 on desktop, skipTime2's 20 gives
        // 17 on mobile, and the 30 s creative gives 27 when it can't be skipped. A 2 s skip time
        // gives 0 rather than a negative value.
        assertEquals(7, desktop.getRequestTime());
        // The click URL comes from ClickThrough, the real skip time is 10, and the linkTxt
        // extension arrives URL-decoded.
        assertEquals(new VastUiInfo(false, true, true, "https://adv/page", 10, "Сайт"), desktop.getUiInfo());
        assertEquals("https://m/1.mp4", desktop.getMediaFileUtl());
        assertEquals(2, desktop.getVasts().size());
        AdPlayingInfo mobile = handle(true, ext);
        assertEquals(20, mobile.getUiInfo().getRealSkipTime());
        assertEquals(17, mobile.getRequestTime());
        // With controls 0 and Allowblock 0, the real skip time becomes the full 30 s, there is no
        // link text, and no next request is allowed.
        AdPlayingInfo unskippable = handle(true, "skipTime", "00:00:10", "controls", "0", "isClickable", "1", "Allowblock", "0");
        assertEquals(new VastUiInfo(true, false, false, "https://adv/page", 30, null), unskippable.getUiInfo());
        assertEquals(27, unskippable.getRequestTime());
        assertFalse(unskippable.getAllowedNextRequest());
        assertEquals(0, handle(false, "skipTime", "00:00:02").getRequestTime());
    }

    @Test
    public void midrollPoints() {
        RtAd spaced = new RtAd("u", RtAdType.MIDROLL, 0, 60f, 3, 300f, false, 5f, 10f, "midroll");
        StringBuilder fired = new StringBuilder();
        // With start 60, delay 300 and count 3, a scan of seconds 0 to 1199 fires only at 60, 360
        // and 660, then stops after three points.
        for (int s = 0; s < 1200; s++) if (AdHelperKt.isMidrollReached(s, spaced)) fired.append(s).append(' ');
        assertEquals("60 360 660 ", fired.toString());
        RtAd once = new RtAd("u", RtAdType.MIDROLL, 0, 20f, 1, 0f, false, 5f, 10f, "midroll");
        // With count 1 and delay 0, only second 20 itself matches; the second after it does not.
        assertTrue(AdHelperKt.isMidrollReached(20, once));
        assertFalse(AdHelperKt.isMidrollReached(21, once));
        // A count of 0 never fires, and neither does a non-midroll type at the same point.
        assertFalse(AdHelperKt.isMidrollReached(60, new RtAd("u", RtAdType.MIDROLL, 0, 60f, 0, 300f, false, 5f, 10f, "m")));
        assertFalse(AdHelperKt.isMidrollReached(60, new RtAd("u", RtAdType.POSTROLL, 0, 60f, 3, 300f, false, 5f, 10f, "p")));
    }

    @Test
    public void fillsUrlMacros() {
        RtPlayTrackinfoResponse track = new RtPlayTrackinfoResponse("v1", 500L, "Название", 95_000L, null,
                List.of(new RtPlayTrackinfoResponse.RtIdItem(7L), new RtPlayTrackinfoResponse.RtIdItem(9L)),
                new RtPlayTrackinfoResponse.RtIdItem(13L), null);
        RtOptionsResponse options = new RtOptionsResponse(null, null, null, null, null, null, true, null, null, 100L, null);
        String url = UrlTemplateHelperKt.fillParaterizedString("https://a/?c={{contentId}}&s={{second}}&dl={{dl}}&x={{nope}}"
                        + "&r={{random}}&r2={{random}}&d={{puid41}}&z={{puid42}}&f={{fts}}&l={{live}}&m={{mid}}&k={{pk}}"
                        + "&p2={{puid2}}&p3={{puid3}}&p=%%pmid%%", track, options, 42, 0, 1280, 700, false, 5f, "g", "s", true,
                "pid", "3", null, null, null, "77");
        // Pulls out the {{random}} value; if the regex failed to match, replaceAll would return
        // the whole URL, so assertNotEquals confirms the match.
        String random = url.replaceAll(".*&r=(\\d+)&.*", "$1");
        assertNotEquals(url, random);
        // Both {{random}} macros get the same value, an unknown macro becomes empty, the {{pk}}
        // ids 7 and 9 are joined by a space, {{puid3}} stays empty, and %%pmid%% takes the last
        // argument, "77".
        assertEquals("https://a/?c=v1&s=42&dl=http://renritec.ru&x=&r=" + random + "&r2=" + random
                + "&d=3&z=2&f=142&l=0&m=3&k=7 9&p2=13&p3=&p=77", url);
    }
}
