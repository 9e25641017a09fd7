/*
 * Stand-in for the ad network the player's options point at (ads.stand-in.example: VAST 3
 * documents built from a small ad list — inline ads with MP4 creatives, a wrapper pointing at them,
 * an empty answer, an Audience Network creative — and the tracking/error/click pixels, which are
 * recorded) and for the advertiser's site advertiser.example (banner and click-through pages).
 */
package stubs.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** VAST documents and pixels. */
final class AdServer {
    /** An ad: id, title, length, skippable after (null: not skippable), clickable. */
    record Ad(String id, String title, int sec, Integer skip, boolean clickable) { }

    static final Map<String, Ad> ADS = Map.of(
            "a1", new Ad("a1", "Йогурт «Утро»", 15, 5, true),
            "a2", new Ad("a2", "Автосалон «Дорога»", 10, null, false),
            "a3", new Ad("a3", "Кафе «Пирожок»", 6, 3, true));
    static final String BASE = "https://" + StandInServer.ADS;
    /** Placement id of the Audience Network in-stream creative. */
    static final String FB_PLACEMENT = "100000000000000_200000000000000";
    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
            "pause", "resume", "skip", "fullscreen", "exitFullscreen"};
    private static final Pattern VAST = Pattern.compile("/vast/(inline|wrapper)/(\\w+)\\.xml");

    static void serve(StandInServer.Req r) throws IOException {
        if (r.host.equals("advertiser.example")) {
            r.text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Рекламодатель</title>"
                    + "</head><body><h1>Наш продукт</h1><p>Страница рекламодателя: " + r.path + "</p></body></html>");
            return;
        }
        Matcher m = VAST.matcher(r.path);
        String xml = null;
        if (r.path.startsWith("/pixel/")) r.send(204, "image/gif", new byte[0]);
        else if (r.path.equals("/vast/empty.xml")) xml = "<VAST version=\"3.0\"><Error>" + cdata(BASE + "/pixel/empty/error?code=303") + "</Error></VAST>";
        else if (r.path.equals("/vast/facebook.xml")) xml = inline(new Ad("fb", "Audience Network", 15, 5, true), true);
        else if (m.matches() && ADS.containsKey(m.group(2))) {
            Ad ad = ADS.get(m.group(2));
            xml = m.group(1).equals("inline") ? inline(ad, false) : wrapper(ad);
        }
        if (xml != null) r.text(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    private static String cdata(String s) {
        return "<![CDATA[" + s + "]]>";
    }

    /** Impression, Error and the tracking events, each a pixel on this host named by the ad and the event. */
    private static String pixels(String id, boolean linearStart) {
        StringBuilder b = new StringBuilder();
        if (!linearStart) {
            b.append("<Impression>").append(cdata(BASE + "/pixel/" + id + "/impression")).append("</Impression>");
            b.append("<Error>").append(cdata(BASE + "/pixel/" + id + "/error")).append("</Error>");
            return b.toString();
        }
        b.append("<TrackingEvents>");
        for (String e : EVENTS)
            b.append("<Tracking event=\"").append(e).append("\">").append(cdata(BASE + "/pixel/" + id + "/" + e)).append("</Tracking>");
        return b.append("</TrackingEvents>").toString();
    }

    private static String time(int sec) {
        return String.format(Locale.ROOT, "00:%02d:%02d", sec / 60, sec % 60);
    }

    static String inline(Ad ad, boolean facebook) {
        String id = ad.id(), skip = ad.skip() == null ? "" : time(ad.skip());
        StringBuilder b = new StringBuilder("<VAST version=\"3.0\"><Ad id=\"" + id + "\"><InLine><AdSystem>Stand-in</AdSystem><AdTitle>")
                .append(ad.title()).append("</AdTitle>").append(pixels(id, false))
                .append("<Creatives><Creative id=\"").append(id).append("-1\"><Linear")
                .append(skip.isEmpty() ? "" : " skipoffset=\"" + skip + "\"").append("><Duration>").append(time(ad.sec()))
                .append("</Duration>").append(pixels(id, true)).append("<VideoClicks><ClickThrough>")
                .append(cdata("https://advertiser.example/product.html?ad=" + id)).append("</ClickThrough><ClickTracking>")
                .append(cdata(BASE + "/pixel/" + id + "/click")).append("</ClickTracking></VideoClicks><MediaFiles>");
        // Each video/mp4 MediaFile points at a Media route that sends silent MP3 frames under the
        // video/mp4 type rather than real MP4 video. The Audience Network MediaFile holds only the
        // placement id.
        if (facebook)
            b.append("<MediaFile delivery=\"streaming\" type=\"fbaudience\" apiFramework=\"fbaudience\" width=\"640\" height=\"360\">")
                    .append(cdata(FB_PLACEMENT)).append("</MediaFile>");
        else
            for (int[] f : new int[][] {{640, 360, 64}, {1280, 720, 128}})
                b.append("<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"").append(f[0]).append("\" height=\"")
                        .append(f[1]).append("\" bitrate=\"").append(f[2]).append("\">")
                        .append(cdata(Media.BASE + "/ads/" + id + "-" + f[2] + ".mp4")).append("</MediaFile>");
        b.append("</MediaFiles></Linear></Creative></Creatives><Extensions>");
        if (!skip.isEmpty()) b.append(ext("skipTime", skip)).append(ext("skipTime2", skip));
        b.append(ext("Allowblock", "1")).append(ext("controls", "1")).append(ext("isClickable", ad.clickable() ? "1" : "0"))
                .append(ext("linkTxt", URLEncoder.encode("Перейти на сайт", StandardCharsets.UTF_8)));
        return b.append("</Extensions></InLine></Ad></VAST>").toString();
    }

    private static String ext(String type, String value) {
        return "<Extension type=\"" + type + "\">" + cdata(value) + "</Extension>";
    }

    /** A wrapper with its own pixels, pointing at the inline document of the same ad. */
    static String wrapper(Ad ad) {
        String id = "w-" + ad.id();
        return "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><Wrapper><AdSystem>Stand-in</AdSystem><VASTAdTagURI>"
                + cdata(BASE + "/vast/inline/" + ad.id() + ".xml") + "</VASTAdTagURI>" + pixels(id, false)
                + "<Creatives><Creative><Linear>" + pixels(id, true) + "<VideoClicks><ClickTracking>"
                + cdata(BASE + "/pixel/" + id + "/click") + "</ClickTracking></VideoClicks></Linear></Creative></Creatives>"
                + "<Extensions>" + ext("Allowblock", "1") + "</Extensions></Wrapper></Ad></VAST>";
    }
}
