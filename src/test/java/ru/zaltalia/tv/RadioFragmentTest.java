/*
 * Exercises the Radio tab of MainActivity. It covers the now-playing text, the three last tracks
 * and the cover images, and the play button toggling the static EtherFragment.player. It also
 * covers the volume bar tied to the music stream, refreshing on a track change, and how often the
 * track service is polled. Request counts come from TestSupport.hits, and tests that count exact
 * hits call TestSupport.standIn("reset") first.
 */
package ru.zaltalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.warkiz.tickseekbar.TickSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import testing.TestSupport;

/** A8: radio play/pause, now playing, last tracks, refresh on a track change, volume bar and keys. */
@RunWith(RobolectricTestRunner.class)
public class RadioFragmentTest {
    /**
     * The resource id the drawable was created from, which tells the play icon from the pause
     * icon.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsStreamShowsTracksAndFollowsVolume() {
        TestSupport.standIn("reset");
        MainActivity activity = Screens.main();
        View root = Screens.tab(activity, R.id.tab_radio, RadioFragment.class).getView();
        TextView now = root.findViewById(R.id.name_track);
        LinearLayout last = root.findViewById(R.id.list_track);
        TestSupport.waitUntil("now playing", 20000, () -> now.getText().length() > 0 && last.getChildCount() == 3);
        assertTrue(now.getText().toString().contains(" - "));
        // In the first last-track row, R.id.view is hidden.
        assertEquals(View.GONE, last.getChildAt(0).findViewById(R.id.view).getVisibility());
        ImageView cover = root.findViewById(R.id.icon_track), blurred = root.findViewById(R.id.fon);
        TestSupport.waitUntil("cover and blurred copy", 10000, () -> cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && blurred.getDrawable() != null);

        ImageView play = root.findViewById(R.id.streem_play);
        assertEquals(R.drawable.play_radio, icon(play));
        play.performClick();
        // The icon switches at once on the click, before the stream is prepared.
        assertEquals(R.drawable.pause_radio, icon(play));
        TestSupport.waitUntil("stream prepared", 10000, () -> EtherFragment.player.getPlaybackState() != Player.STATE_IDLE);
        TestSupport.waitUntil("stream requested", 10000, () -> TestSupport.hits("tntradio.hostingradio.ru", "/tntradio128.mp3").length() > 0);
        play.performClick();
        assertEquals(R.drawable.play_radio, icon(play));
        // The second click returns the shared player to STATE_IDLE.
        assertEquals(Player.STATE_IDLE, EtherFragment.player.getPlaybackState());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        TickSeekBar volume = root.findViewById(R.id.volume_bar);
        // Calls the hidden SeekBar.setProgressInternal(progress, fromUser, animate) with fromUser
        // true, so the change reaches the listener as a user's drag.
        ReflectionHelpers.callInstanceMethod((SeekBar) volume.getChildAt(0), "setProgressInternal",
                ClassParameter.from(int.class, 4), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // After the key event the bar shows the stream volume 7, so it follows AudioManager rather
        // than counting key presses.
        assertEquals(7, volume.getProgress());
    }

    @Test
    public void trackChangeRefreshesNowPlaying() {
        MainActivity activity = Screens.main();
        View root = Screens.tab(activity, R.id.tab_radio, RadioFragment.class).getView();
        TextView now = root.findViewById(R.id.name_track);
        TestSupport.waitUntil("now playing", 20000, () -> now.getText().length() > 0);
        String before = now.getText().toString();
        TestSupport.standIn("radio/next");
        // Up to 30 s, because the text changes only once a periodic check sees the new track.
        TestSupport.waitUntil("refresh", 30000, () -> !now.getText().toString().equals(before));
        assertNotEquals(before, now.getText().toString());
    }

    private static int hits(String host, String path) {
        String hits = TestSupport.hits(host, path);
        // An empty result counts as zero, because "".split("\n") has length one.
        return hits.isEmpty() ? 0 : hits.split("\n").length;
    }

    private static int trackChecks() {
        return hits("meta.fmgid.com", "/stations/tntradio/id.json");
    }

    /** One track check each five seconds whatever the number of earlier tracks, again after a failed check, none once the tab is left. */
    @Test
    public void pollsOncePerPeriodUntilTabIsLeft() {
        TestSupport.standIn("reset");
        MainActivity activity = Screens.main();
        Screens.tab(activity, R.id.tab_radio, RadioFragment.class);
        TestSupport.runFor(4000);
        TestSupport.waitUntil("first track check", 60000, () -> trackChecks() >= 1);
        TestSupport.runFor(3000);
        // Still one check 3 s after the first, so checks come no faster than the period.
        assertEquals(1, trackChecks());
        TestSupport.standIn("drop?path-prefix=/stations/");
        // With the stations path dropped, the next check fails, yet it still counts as a hit.
        TestSupport.waitUntil("failed track check", 60000, () -> trackChecks() > 1);
        TestSupport.runFor(1000);
        int failed = trackChecks();
        TestSupport.runFor(3000);
        // Polling continues after a failed check: another one comes within the following period.
        TestSupport.waitUntil("track checked again", 60000, () -> trackChecks() > failed);
        TestSupport.standIn("reset");
        Screens.tab(activity, R.id.tab_ether, EtherFragment.class);
        // One second lets in-flight requests finish; the next 12 s, over two periods, must then
        // add no request to either host.
        TestSupport.runFor(1000);
        int left = trackChecks() + hits("metaserver.hostingradio.ru", "/tntradio.json");
        TestSupport.runFor(12000);
        assertEquals(left, trackChecks() + hits("metaserver.hostingradio.ru", "/tntradio.json"));
    }
}
