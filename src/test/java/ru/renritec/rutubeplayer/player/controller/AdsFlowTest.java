/*
 * Runs PlayerEther's activity under Robolectric, with a clocked AudioTrack shadow and an MP3
 * decoder added, and drives real ad playback in RtPlayerFragment against an ads host whose
 * requests TestSupport records. Assertions read that record through hits(host, prefix) and poll UI
 * text or play position with waitUntil, so each step waits on the player instead of sleeping for a
 * fixed time. load() resets the record and builds the activity, and close() tears the activity
 * down after every test.
 */
package ru.renritec.rutubeplayer.player.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.hits;
import static testing.TestSupport.waitUntil;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.renritec.rutubeplayer.R;
import ru.renritec.rutubeplayer.ui.fragment.RtPlayerFragment;
import ru.zaltalia.tv.PlayerEther;
import testing.PlaybackShadows;
import testing.TestSupport;

/** S11, S12: VAST ads in PlayerEther's player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackShadows.ClockedAudioTrack.class)
public class AdsFlowTest {
    /**
     * The host whose recorded requests and pixels the tests inspect.
     */
    static final String ADS = "ads.stand-in.example";

    /**
     * Set by load() so that close() can tear down the activity the test built.
     */
    private ActivityController<PlayerEther> activity;

    private RtPlayerFragment load(String videoId) {
        // The reset happens before the activity starts, so hits only returns requests made during
        // this test.
        TestSupport.standIn("reset");
        PlaybackShadows.addMp3Decoder();
        activity = Robolectric.buildActivity(PlayerEther.class).setup();
        RtPlayerFragment player = (RtPlayerFragment) activity.get().getSupportFragmentManager()
                .findFragmentByTag(RtPlayerFragment.class.getSimpleName());
        player.loadVideo(videoId, 0f);
        return player;
    }

    @After
    public void close() {
        activity.pause().stop().destroy();
    }

    /** S11: preroll via its wrapper with time left, skip and link; impression, quartile, click, skip, error and complete pixels; midroll at 20 s, pause roll, postroll. */
    @Test
    public void prerollSkipLinkPixelsAndMidroll() {
        RtPlayerFragment player = load("d3a4b5c6d7e8f9a0b1c2d3e4f5a6b7c8");
        TextView skip = player.requireView().findViewById(R.id.palSkipBtn);
        TextView left = player.requireView().findViewById(R.id.palTimeLeft);
        TextView link = player.requireView().findViewById(R.id.palWebsite);
        // The countdown text shows while skipping is not yet allowed; it changes to the plain
        // "Пропустить" once the skip time has passed.
        waitUntil("ad countdown", 60000, () -> skip.getText().toString().startsWith("Пропустить через"));
        // The wrapper request must carry a mid= parameter, and the inline VAST it points to must
        // also have been requested.
        assertTrue(hits(ADS, "/vast/wrapper/a1.xml").contains("mid=")
                && !hits(ADS, "/vast/inline/a1.xml").isEmpty());
        waitUntil("skip button", 60000, () -> skip.getText().toString().equals("Пропустить"));
        // The time-left label must read between 0:00 and 0:14 followed by "Реклама".
        assertTrue(left.getText().toString().matches("0:(0\\d|1[0-4]) Реклама"));
        assertEquals("Перейти на сайт", link.getText().toString());
        link.performClick();
        // Clicking the link starts an activity whose data is the ad's click-through URL.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://advertiser.example/product.html?ad=a1", page.getDataString());
        skip.performClick();
        waitUntil("video", 60000, () -> player.getCurrentPlayInfo().getPositionMs() > 1000);
        // This seek puts playback just before the midroll; the later check for pos=20 in the a2
        // request shows the midroll fires at the 20 s point.
        player.seekTo(19f / 60);
        waitUntil("midroll", 120000, () -> hits(ADS, "/pixel/a2/start").length() > 0);
        // The website link is hidden while the midroll plays.
        assertEquals(View.GONE, link.getVisibility());
        waitUntil("midroll end", 120000, () -> hits(ADS, "/pixel/a2/complete").length() > 0);
        waitUntil("video after midroll", 60000, () -> player.getCurrentPlayInfo().getPositionMs() > 21000);
        assertTrue(hits(ADS, "/vast/inline/a2.xml").contains("pos=20&"));
        // Pausing the video brings up the pause roll, whose pixels are under a3.
        player.requireView().findViewById(R.id.pclPlayPause).performClick();
        waitUntil("pause roll", 60000, () -> hits(ADS, "/pixel/a3/start").length() > 0);
        waitUntil("pause roll skip", 60000, () -> skip.getText().toString().equals("Пропустить"));
        skip.performClick();
        // This click resumes the video, and the seek then puts playback near the end so the
        // postroll starts. The postroll also uses a1, so its start pixel log reaches two lines.
        player.requireView().findViewById(R.id.pclPlayPause).performClick();
        player.seekTo(58f / 60);
        waitUntil("postroll", 120000, () -> hits(ADS, "/pixel/a1/start").split("\n").length == 2);
        // The "?" in the prefix limits the match to requests with a query string, which picks out
        // the postroll request carrying pos=60.
        assertTrue(hits(ADS, "/vast/inline/a1.xml?").contains("pos=60&"));
        String pixels = hits(ADS, "/pixel/");
        // The list covers pixels from both the wrapper (w-a1) and the inline ad (a1), the error
        // pixel of the empty response, the midroll's completion, and the pause roll's skip.
        for (String p : new String[] {"w-a1/impression", "a1/impression", "w-a1/start", "a1/firstQuartile", "w-a1/click",
                "a1/click", "a1/skip", "empty/error", "a2/complete", "a3/skip"})
            assertTrue(p, pixels.contains("/pixel/" + p));
    }

    /** S12: the Audience Network creative goes through FacebookAdsController; its load fails, the error pixel fires, the video starts. */
    @Test
    public void facebookCreativeFailsAndVideoStarts() {
        RtPlayerFragment player = load("e4b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9");
        // Even though the Audience Network creative fails, the video must start playing within the
        // 180 s wait.
        waitUntil("video", 180000, () -> player.getCurrentPlayInfo().getPositionMs() > 1000);
        assertTrue(hits(ADS, "/pixel/fb/error").length() > 0);
    }

    /** S11: with limits preroll = 1 the second preroll of the row is neither requested nor started; the video follows the first. */
    @Test
    public void prerollLimitEndsRowAfterFirstAd() {
        RtPlayerFragment player = load("f5c6d7e8f9a0b1c2d3e4f5a6b7c8d9e0");
        waitUntil("video", 180000, () -> player.getCurrentPlayInfo().getPositionMs() > 1000);
        // The a3 start pixel shows the first preroll played before the video.
        assertTrue(hits(ADS, "/pixel/a3/start").length() > 0);
        // Comparing the two joined hit logs with "" checks that neither the a2 inline VAST nor any
        // a2 pixel was ever requested.
        assertEquals("", hits(ADS, "/vast/inline/a2.xml") + hits(ADS, "/pixel/a2/"));
    }
}
