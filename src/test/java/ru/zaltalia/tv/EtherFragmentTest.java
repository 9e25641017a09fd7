/*
 * Drives the Ether tab of a launched MainActivity under Robolectric: the schedule cards, the
 * program list, the banner and the live button. Each test starts from loaded() and follows the
 * activities started by taps with Screens.tapOpens. Schedule and list handling is also checked by
 * calling the fragment's LoadTVProgram and LoadPrograms onPostExecute directly with hand-made
 * JSON. The clock test swaps the JVM default time zone and restores it. EtherFragment.player is
 * static and shared with the radio tab.
 */
package ru.zaltalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import java.net.Authenticator;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.TestSupport;

/** A2 schedule card tap, A3 program list tap, A4 banner, A5 watch live. */
@RunWith(RobolectricTestRunner.class)
public class EtherFragmentTest {
    private MainActivity loaded() {
        MainActivity activity = Screens.main();
        // Waits up to 20 s for both loads, so no test taps a card or row that is still empty.
        TestSupport.waitUntil("ether loads", 20000, () -> Screens.hasText(activity.getWindow().getDecorView(), R.id.title_third_program)
                && ((ListView) activity.findViewById(R.id.list_programms)).getAdapter() != null);
        return activity;
    }

    @Test
    public void currentCardOpensItsProgramWithEpisodes() {
        MainActivity activity = loaded();
        // Index of the program expected on the current card: e.g. 13:00 on day 40 gives (13 + 40)
        // % 6 = 5, so id "106" and PROGRAMS[5].
        int p = (LocalTime.now().getHour() + LocalDate.now().getDayOfYear()) % 6;
        Program_Info info = Screens.tapOpens(activity, activity.findViewById(R.id.second_program), Program_Info.class).get();
        assertEquals("" + (101 + p), info.getIntent().getStringExtra("id"));
        assertEquals(Screens.PROGRAMS[p], ((TextView) info.findViewById(R.id.title)).getText().toString());
        ListView episodes = info.findViewById(R.id.program_info_list);
        TestSupport.waitUntil("episodes", 20000, () -> episodes.getAdapter() != null);
        assertEquals(4, episodes.getAdapter().getCount());
        // Each episode title starts with the program name, then the issue prefix checked here.
        assertTrue(episodes.getAdapter().getItem(0).toString().startsWith(Screens.PROGRAMS[p] + ": выпуск от "));
    }

    @Test
    public void programListRowOpensProgram() {
        MainActivity activity = loaded();
        ListView list = activity.findViewById(R.id.list_programms);
        // Builds row 2, the third program, straight from the adapter and taps it.
        Program_Info info = Screens.tapOpens(activity, list.getAdapter().getView(2, null, list), Program_Info.class).get();
        assertEquals("103", info.getIntent().getStringExtra("id"));
        assertEquals("Кулинарный поединок", ((TextView) info.findViewById(R.id.title)).getText().toString());

        // The process-wide Authenticator gives the channel host a credential with the expected
        // user name, and gives the advertiser host none.
        assertEquals("USERNAME", Authenticator.requestPasswordAuthentication("channel.example", null, 443, "https", "",
                "basic", null, Authenticator.RequestorType.SERVER).getUserName());
        assertNull(Authenticator.requestPasswordAuthentication("advertiser.example", null, 443, "https", "", "basic",
                null, Authenticator.RequestorType.SERVER));
        ((EtherFragment) Screens.shown(activity)).new LoadPrograms().onPostExecute(
                "[{\"title\":\"Без картинки\",\"id\":\"1\"},{\"title\":\"С картинкой\",\"id\":\"2\",\"img\":\"/2.png\"}]");
        // The first program has no img, yet the second's path sits at index 1, so images stay
        // aligned with their rows.
        assertEquals("/2.png", ((List_Programs_Adapter) list.getAdapter()).img_programs.get(1));
    }

    /** A day of the schedule: its date and its items, "HH:mm title". */
    private static JSONObject day(Date date, String... items) throws JSONException {
        JSONArray list = new JSONArray();
        // Each item splits at fixed positions: "10:00 A" gives time "10:00" and title "A", since
        // substring(6) skips the space.
        for (String item : items)
            list.put(new JSONObject().put("time", item.substring(0, 5)).put("title", item.substring(6))
                    .put("description", "").put("img", "").put("programId", "1"));
        return new JSONObject().put("date", new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date)).put("items", list);
    }

    /** Fills the cards of a fresh screen from the schedule and returns the previous, current and next titles. */
    private static String cards(MainActivity activity, JSONObject... days) {
        int[] titles = {R.id.title_first_program, R.id.title_second_program, R.id.title_third_program};
        // Clears the titles first so the result shows only what this call wrote.
        for (int id : titles) ((TextView) activity.findViewById(id)).setText("");
        ((EtherFragment) Screens.shown(activity)).new LoadTVProgram().onPostExecute(new JSONArray(Arrays.asList(days)).toString());
        StringBuilder b = new StringBuilder();
        for (int id : titles) b.append(b.length() == 0 ? "" : " ").append(((TextView) activity.findViewById(id)).getText());
        return b.toString();
    }

    /** A2 at 13:20: the last program begun is current, hours counted; the next may be tomorrow's; a schedule starting today falls back to its last day. */
    @Test
    public void scheduleCardsFollowTheClock() throws JSONException {
        MainActivity activity = loaded();
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis(), day = 86400000L;
        // Offsets the default zone so that now reads exactly 13:20: e.g. at 10:00 UTC into the day
        // the offset is +3:20. day() then formats the dates in this same zone.
        TimeZone.setDefault(new SimpleTimeZone((int) (13 * 3600000L + 20 * 60000L - now % day), "13:20"));
        try {
            Date today = new Date(now), yesterday = new Date(now - day), tomorrow = new Date(now + day);
            // At 13:20, B (12:40) is the last item begun, so A is previous and C next.
            assertEquals("A B C", cards(activity, day(yesterday, "21:00 Y1", "22:00 Y2"),
                    day(today, "10:00 A", "12:40 B", "14:00 C"), day(tomorrow, "00:00 N")));
            // B (12:05) is current and nothing follows it today, so next is tomorrow's 00:00 N.
            assertEquals("A B N", cards(activity, day(yesterday, "21:00 Y1", "22:00 Y2"), day(today, "10:00 A", "12:05 B"),
                    day(tomorrow, "00:00 N")));
            // Nothing today has begun by 13:20 and no earlier day exists, so the cards come from
            // the last day, where T2 (13:00) is current.
            assertEquals("T1 T2 T3", cards(activity, day(today, "14:00 X"), day(tomorrow, "12:00 T1", "13:00 T2", "14:00 T3")));
        } finally {
            // Restored even when an assertion fails, because the default zone is JVM-wide.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bannerOpensAdvertiserPageInBrowser() {
        MainActivity activity = loaded();
        activity.findViewById(R.id.reklama).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://advertiser.example/product.html", intent.getDataString());
    }

    @Test
    public void watchLiveStopsRadioAndOpensPlayer() {
        TestSupport.standIn("reset");
        MainActivity activity = Screens.main();
        RadioFragment radio = Screens.tab(activity, R.id.tab_radio, RadioFragment.class);
        radio.getView().findViewById(R.id.streem_play).performClick();
        // Leaving STATE_IDLE on the shared static player shows that the radio stream is being
        // prepared.
        TestSupport.waitUntil("radio prepared", 10000, () -> EtherFragment.player.getPlaybackState() != Player.STATE_IDLE);
        Screens.tab(activity, R.id.tab_ether, EtherFragment.class);

        PlayerEther player = Screens.tapOpens(activity, activity.findViewById(R.id.play_stream), PlayerEther.class).get();
        // Back at STATE_IDLE after the tap: opening the player stopped the radio.
        assertEquals(Player.STATE_IDLE, EtherFragment.player.getPlaybackState());
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.playerContainer) instanceof CustomPlayerFragment);
        TestSupport.waitUntil("video options", 20000,
                () -> TestSupport.hits("renritec.ru", "/api/play/options/5a294ae1ed12c44c7053301fb5fa9ba0").length() > 0);
    }
}
