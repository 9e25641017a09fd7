/*
 * Checks formatTimeForPlayer on millisecond inputs: fractions of a second are dropped, the hour
 * field appears only when it is nonzero, and negative offsets get a leading minus.
 */
package ru.renritec.rutubeplayer.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** S1/S6: player times, including the negative offsets behind a live edge. */
public class UiHelpersTest {
    @Test
    public void formatsTimeForPlayer() {
        assertEquals("0:00", UiHelpersKt.formatTimeForPlayer(0));
        // 125999 ms truncates to 125 s, which prints as 2:05.
        assertEquals("2:05", UiHelpersKt.formatTimeForPlayer(125999));
        assertEquals("1:02:03", UiHelpersKt.formatTimeForPlayer(3723000));
        // -999 ms is less than one whole second, so it prints as 0:00 with no sign.
        assertEquals("0:00", UiHelpersKt.formatTimeForPlayer(-999));
        assertEquals("-0:12", UiHelpersKt.formatTimeForPlayer(-12000));
        assertEquals("-1:02:03", UiHelpersKt.formatTimeForPlayer(-3723500));
    }
}
