/*
 * Checks parseRtAd, which builds an RtAd from an advert entry for a 600 000 ms video, and the
 * ordering RtAd's compareTo gives. The entry name sets both the type and the position index, and
 * names the parser rejects give null.
 */
package ru.renritec.rutubeplayer.model.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renritec.rutubeapi.network.request.options.RtAdType;
import ru.renritec.rutubeapi.network.request.options.RtOptionsAdvert;

/** S11: ad blocks from the options' advert entries: type and position from the name, midroll spacing, order. */
@RunWith(RobolectricTestRunner.class)
public class RtAdTest {
    private static RtAd parse(String name, Integer count, Float delay, Float start) {
        return RtAdKt.parseRtAd("https://ads/" + name, new RtOptionsAdvert(name, "t", count, delay, start, null, 5f, 10f), 600_000L);
    }

    @Test
    public void nameGivesTypeAndPosition() {
        // A bare type name gives index 0, a trailing digit gives that index, "pauserollblock"
        // gives index -1, and "banner" or a two-digit suffix such as "preroll12" gives null.
        assertEquals(RtAdType.PREROLL, parse("preroll", null, null, null).getType());
        assertEquals(0, parse("preroll", null, null, null).getIndex());
        assertEquals(2, parse("postroll2", null, null, null).getIndex());
        assertEquals(-1, parse("pauserollblock", null, null, null).getIndex());
        assertEquals(RtAdType.PAUSEROLL, parse("pauserollblock", null, null, null).getType());
        assertNull(parse("banner", null, null, null));
        assertNull(parse("preroll12", null, null, null));
    }

    @Test
    public void midrollSpacingFollowsVideoLength() {
        // With count 2 and delay 0 over 600 s, the spacing comes out as 600 / (2 + 1) = 200 s, so
        // both the delay and the start are 200, and maxAdShowCount takes the count of 2.
        RtAd even = parse("midroll", 2, 0f, null);
        assertEquals(200f, even.getDelay(), 0.01f);
        assertEquals(200f, even.getStart(), 0.01f);
        assertEquals(2, even.getMaxAdShowCount());
        // With delay 150 and no count, the count is derived as 600 / 150 = 4, and the start
        // defaults to the delay.
        RtAd byDelay = parse("midroll", null, 150f, null);
        assertEquals(4, byDelay.getCount());
        assertEquals(150f, byDelay.getStart(), 0.01f);
        // When the entry gives its own start and delay, they are kept as they are.
        RtAd given = parse("midroll", 1, 30f, 20f);
        assertEquals(20f, given.getStart(), 0.01f);
        assertEquals(30f, given.getDelay(), 0.01f);
        // A count of zero or below gives null, even when a start is given.
        assertNull(parse("midroll", 0, 0f, 40f));
        assertNull(parse("midroll", -3, null, null));
    }

    @Test
    public void sortsByTypeThenPosition() {
        List<RtAd> ads = new ArrayList<>();
        for (String name : new String[] {"postroll", "preroll2", "midroll1", "preroll", "pauseroll"})
            ads.add(parse(name, 1, 10f, 10f));
        // Sorting orders first by type (preroll, midroll, postroll, pauseroll) and then by index
        // within a type, so preroll2 sorts after preroll.
        Collections.sort(ads);
        List<String> names = new ArrayList<>();
        for (RtAd ad : ads) names.add(ad.getName());
        assertEquals(List.of("preroll", "preroll2", "midroll1", "postroll", "pauseroll"), names);
    }
}
