/*
 * Robolectric test that plays a video in PlayerEther and checks what reaches two recorded
 * endpoints: event logs and playback stats. Each log line is JSON whose "body" field holds a
 * second JSON document as a string, so bodies are parsed twice. The session_guid read from the
 * video_start body must reappear as eid2 in the pause stats request, which ties the two endpoints
 * together. Steps run in order: start, pause, resume, seek near the end, then a fullscreen round
 * trip.
 */
package ru.renritec.rutubeplayer.player.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.renritec.rutubeplayer.R;
import ru.renritec.rutubeplayer.ui.fragment.RtPlayerFragment;
import ru.zaltalia.tv.PlayerEther;
import testing.PlaybackShadows;
import testing.TestSupport;

/** S13: the player's events reach the log endpoint and its stats the stats endpoint. */
@RunWith(RobolectricTestRunner.class)
public class LogEventDispatcherTest {
    /**
     * Same hash that RtPlayerFragmentTest treats as the video PlayerEther opens on its own.
     */
    private static final String VIDEO = "5a294ae1ed12c44c7053301fb5fa9ba0";

    @Test
    public void playingVideoSendsLogEventsAndStats() {
        PlaybackShadows.addMp3Decoder();
        TestSupport.standIn("reset");
        ActivityController<PlayerEther> controller = Robolectric.buildActivity(PlayerEther.class).setup();
        PlayerEther activity = controller.get();
        // The log text holds each body as an escaped JSON string, so a quoted event name appears
        // as \"options_finish\" and the pattern needs escaped quotes.
        TestSupport.waitUntil("options logged", 30000, () -> log().contains("\\\"options_finish\\\""));
        // The loop overwrites this on every match, so it ends as the last video_start body; with
        // no match it stays null and the assertions below throw a NullPointerException.
        JsonObject first = null;
        for (String line : log().split("\n")) {
            JsonObject body = JsonParser.parseString(JsonParser.parseString(line).getAsJsonObject().get("body").getAsString())
                    .getAsJsonObject();
            // Only the first entry of each body's events array is inspected.
            if (body.getAsJsonArray("events").get(0).getAsJsonObject().get("name").getAsString().equals("video_start")) first = body;
        }
        // Only the length is checked: 36 characters is the text form of a UUID, 32 hex digits plus
        // 4 hyphens.
        assertEquals(36, first.get("guid").getAsString().length());
        assertEquals(36, first.get("session_guid").getAsString().length());
        JsonObject event = first.getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("video_start", event.get("name").getAsString());
        assertEquals(VIDEO, event.get("video_id").getAsString());

        // Looked up by the host app's container id (ru.zaltalia.tv.R), not by the player library's
        // R.
        RtPlayerFragment fragment = (RtPlayerFragment) activity.getSupportFragmentManager()
                .findFragmentById(ru.zaltalia.tv.R.id.playerContainer);
        // Waiting past 500 ms makes sure playback is running, so the click below pauses rather
        // than starts.
        TestSupport.waitUntil("playing", 30000, () -> fragment.getCurrentPlayInfo().getPositionMs() > 500);
        activity.findViewById(R.id.pclPlayPause).performClick();
        TestSupport.waitUntil("pause stats", 20000, () -> !stats("pause").isEmpty());
        String stats = stats("pause");
        // contentId and eid2 must be adjacent, and eid2 must equal the session_guid from the log.
        assertTrue(stats, stats.contains("contentId=" + VIDEO + "&eid2=" + first.get("session_guid").getAsString()));
        // Fails if any double-brace sequence is left in the request text.
        assertFalse(stats, stats.contains("{{"));
        assertTrue(stats, stats.contains("\"scheme\":\"https\""));
        TestSupport.waitUntil("pause logged", 20000, () -> log().contains("\\\"pause\\\""));
        // The second click resumes. On a 120 000 ms video the seek lands at 0.95 × 120 000 = 114
        // 000 ms, leaving about 6 s before the end.
        activity.findViewById(R.id.pclPlayPause).performClick();
        fragment.seekTo(0.95f);
        // Longer timeout, because the end stats only follow once the remaining playback has run
        // out.
        TestSupport.waitUntil("end stats", 60000, () -> !stats("end").isEmpty() && !stats("resume").isEmpty());
        assertTrue(log().contains("\\\"playback_end\\\""));

        // Going into fullscreen and back out should log a viewport mode of portrait.
        fragment.setFullscreenMode(true);
        fragment.setFullscreenMode(false);
        TestSupport.waitUntil("viewport logged", 20000, () -> log().contains("\\\"mode\\\":\\\"portrait\\\""));
        controller.pause().stop().destroy();
    }

    private static String log() {
        return TestSupport.hits("log.renritec.ru", "/dbg/player_stat");
    }

    private static String stats(String event) {
        // The trailing "&" keeps one event name from matching a longer one that starts with it.
        return TestSupport.hits("renritec.ru", "/api/play/stats/?event=" + event + "&");
    }
}
