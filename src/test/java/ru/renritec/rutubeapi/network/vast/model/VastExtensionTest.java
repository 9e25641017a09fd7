/*
 * Checks VastExtension's value parsers on extensions built by hand: time strings to seconds, whole
 * numbers, and URL-encoded text to plain text.
 */
package ru.renritec.rutubeapi.network.vast.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** S11: VAST extension values: times in seconds, whole numbers, URL-encoded text. */
public class VastExtensionTest {
    /**
     * Builds an extension whose only field set is the raw value.
     */
    private static VastExtension ext(String value) {
        VastExtension e = new VastExtension();
        e.setValue(value);
        return e;
    }

    @Test
    public void parsesTimesNumbersAndText() {
        // Surrounding spaces are trimmed. "01:02:03.5" gives 1*3600 + 2*60 + 3.5 = 3723.5, "01:15"
        // is read as minutes and seconds (75), a bare number counts as seconds, and a non-numeric
        // part or a blank value gives null.
        assertEquals(5.0, ext(" 00:00:05 ").parseTimeToSeconds().doubleValue(), 1e-9);
        assertEquals(3723.5, ext("01:02:03.5").parseTimeToSeconds().doubleValue(), 1e-9);
        assertEquals(75.0, ext("01:15").parseTimeToSeconds().doubleValue(), 1e-9);
        assertEquals(15.0, ext("15").parseTimeToSeconds().doubleValue(), 1e-9);
        assertNull(ext("00:xx:05").parseTimeToSeconds());
        assertNull(ext(" ").parseTimeToSeconds());
        assertEquals(Long.valueOf(1), ext(" 1 ").parseLong());
        assertNull(ext("yes").parseLong());
        assertEquals("Перейти на сайт", ext("%D0%9F%D0%B5%D1%80%D0%B5%D0%B9%D1%82%D0%B8+%D0%BD%D0%B0+%D1%81%D0%B0%D0%B9%D1%82").decodedString());
        // A lone percent sign that is not a valid escape comes back unchanged instead of making
        // decoding fail.
        assertEquals("100%", ext("100%").decodedString());
    }
}
