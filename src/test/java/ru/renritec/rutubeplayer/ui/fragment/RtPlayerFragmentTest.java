/*
 * Robolectric scenarios S1–S10 for RtPlayerFragment hosted in PlayerEther, which starts playing
 * the APP video by itself. Each test gets a fresh activity from setUp and destroys it in tearDown.
 * Tests act through views, gesture listeners and shadows, then poll with waitUntil for player
 * state (VideoPlaybackInfo), view visibility, or the recorded requests returned by hits. Private
 * fields such as the gesture detector or the presenter's view state are reached through reflection
 * with field().
 */
package ru.renritec.rutubeplayer.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.hits;
import static testing.TestSupport.standIn;
import static testing.TestSupport.waitUntil;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.renritec.rutubeplayer.R;
import ru.renritec.rutubeplayer.model.RtVideo;
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo;
import ru.renritec.rutubeplayer.player.RtVideoMode;
import ru.renritec.rutubeplayer.player.controller.RenritecPlayerPlaylistController;
import ru.renritec.rutubeplayer.player.controller.RtPlayerViewState;
import ru.renritec.rutubeplayer.ui.view.AspectRatioSurfaceLayout;
import ru.renritec.rutubeplayer.ui.view.PinchForScaleView;
import testing.PlaybackShadows;
import testing.TestSupport;
import ru.zaltalia.tv.PlayerEther;

/** S1–S10 through PlayerEther and its RtPlayerFragment. */
@RunWith(RobolectricTestRunner.class)
public class RtPlayerFragmentTest {
    /**
     * One id per server case: the default video, a live stream, an 18+ video, a view-limit error
     * and a second playlist video.
     */
    static final String APP = "5a294ae1ed12c44c7053301fb5fa9ba0", LIVE = "7c1e0d6a2b5f4e3a9d8c7b6a5f4e3d2c",
            ADULT = "a0d1c2b3e4f5061728394a5b6c7d8e9f", LIMIT = "b1e2d3c4f5a6978899aabbccddeeff00",
            NEXT = "c2f3e4d5a6b7c8d9e0f1a2b3c4d5e6f7";
    private ActivityController<PlayerEther> controller;
    private RtPlayerFragment fragment;

    @Before
    public void setUp() {
        PlaybackShadows.addMp3Decoder();
        standIn("reset");
        controller = Robolectric.buildActivity(PlayerEther.class).setup();
        // Found by tag here, whereas LogEventDispatcherTest looks the fragment up by container id.
        fragment = (RtPlayerFragment) controller.get().getSupportFragmentManager().findFragmentByTag("RtPlayerFragment");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Can be null before the player reports anything, which is why waitPlaying checks for null
     * first.
     */
    private VideoPlaybackInfo info() {
        return fragment.getCurrentPlayInfo();
    }

    /**
     * requireView throws once the fragment's view is destroyed, so this helper only works while
     * the player is on screen.
     */
    private <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private RenritecPlayerPlaylistController presenter() {
        return fragment.getPresenter();
    }

    private String playing() {
        RtVideo video = presenter().getVideo();
        // Null when the presenter has no video; fragmentCommands expects this after
        // stopCurrentVideo.
        return video == null ? null : video.getVideoHash();
    }

    static RtVideo video(String id) {
        // Only the hash is meaningful: the float is 0, the other fields are null and the map is
        // empty.
        return new RtVideo(id, 0f, null, null, null, null, null, null, null, null, null, null, null, Collections.emptyMap());
    }

    /** The value of the owner's field, declared in its class or a superclass. */
    private static Object field(Object owner, String name) {
        // Walks from the runtime class up through its superclasses; the first class that declares
        // the name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new AssertionError("no field " + name);
    }

    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the meta state is 0.
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    private static MotionEvent pinch(int action, View v, float halfSpan) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            // Two fingers sit symmetrically about the view centre, so the span is 2 × halfSpan.
            // For example, on a 1080 px wide view with halfSpan 100 they are at x = 440 and x =
            // 640.
            coords[i].x = v.getWidth() / 2f + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = v.getHeight() / 2f;
        }
        long t = SystemClock.uptimeMillis();
        // Two pointers with meta and button state 0, x and y precision 1, and device, edge flags,
        // source and flags 0.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void waitPlaying(long positionMs) {
        waitUntil("playing past " + positionMs, 30000, () -> info() != null && info().getPositionMs() > positionMs);
    }

    /** S1: the options and trackinfo requests, the HLS stream, playback, duration/position/progress on the controls. */
    @Test
    public void playsTheVideoAndShowsTime() {
        waitPlaying(2000);
        // 120 000 ms is what the controls show as "2:00".
        assertEquals(120000, info().getDurationMs());
        assertTrue(hits("renritec.ru", "/api/play/options/" + APP + "/").contains("referer"));
        assertTrue(hits("renritec.ru", "/api/play/trackinfo/" + APP + "/").contains("format=json"));
        assertTrue(hits("media.stand-in.example", "/hls/" + APP + "/master.m3u8").length() > 0);
        // Segment requests under the video's HLS path must have happened, not just the master
        // playlist request.
        assertTrue(hits("media.stand-in.example", "/hls/" + APP + "/").contains(".mp3"));
        assertEquals("2:00", text(R.id.pclDurationTime));
        waitUntil("position on the controls", 20000, () -> !text(R.id.pclProgressTime).equals("0:00"));
        // Reads the playback bar's private progress value, which must have moved off 0.
        assertTrue((float) field(view(R.id.pclPlaybackOuter), "progress") > 0f);
    }

    /** S2: play/pause, drag to seek, double-tap skip by 15 s, tap shows controls that hide by themselves, fullscreen. */
    @Test
    public void controlsWork() {
        waitPlaying(500);
        // The skip container's private GestureDetector is taken from its shadow, so the test calls
        // the tap listener directly.
        GestureDetector.OnDoubleTapListener taps = shadowOf((GestureDetector) field(view(R.id.amPlayerConstolsSkipContainer),
                "detector")).getOnDoubleTapListener();
        // The controls start visible; one tap hides them, the next shows them, and then they must
        // hide by themselves within 15 s.
        waitUntil("controls shown", 5000, () -> shown(R.id.pclMainContainer));
        taps.onSingleTapConfirmed(touch(MotionEvent.ACTION_UP, 10, 10));
        waitUntil("controls hidden by a tap", 5000, () -> !shown(R.id.pclMainContainer));
        taps.onSingleTapConfirmed(touch(MotionEvent.ACTION_UP, 10, 10));
        waitUntil("controls shown by a tap", 5000, () -> shown(R.id.pclMainContainer));
        waitUntil("controls hidden by the timer", 15000, () -> !shown(R.id.pclMainContainer));

        view(R.id.pclPlayPause).performClick();
        assertFalse(info().getPlayWhenReady());
        view(R.id.pclPlayPause).performClick();
        assertTrue(info().getPlayWhenReady());

        View bar = view(R.id.pclPlaybackOuter);
        // Tapping the middle of the bar seeks to half of 120 000 ms, so 60 000 ms ± 1 000.
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1));
        assertEquals(60000, info().getPositionMs(), 1000);

        long before = info().getPositionMs();
        // A double tap at three quarters of the width is on the right half, which skips forward.
        taps.onDoubleTap(touch(MotionEvent.ACTION_DOWN, view(R.id.amPlayerConstolsSkipContainer).getWidth() * 0.75f, 10));
        assertEquals("+15 сек.", text(R.id.skvText));
        assertTrue(info().getPositionMs() >= before + 15000);

        view(R.id.plcFullscreen).performClick();
        int orientation = controller.get().getRequestedOrientation();
        // Either landscape direction is accepted.
        assertTrue(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    /** S3: the menu lists the qualities of the HLS master playlist; picking one switches the stream. */
    @Test
    public void switchesQuality() {
        waitPlaying(500);
        view(R.id.poMenuBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // "Auto" comes first, so the qualities start at index 1.
        assertEquals(Arrays.asList("Auto", "125 KB/s, 720p", "93 KB/s, 480p", "62 KB/s, 360p"),
                Arrays.asList(shadowOf(dialog).getItems()).stream().map(CharSequence::toString).toList());
        ((RtPlayerViewState) field(presenter(), "viewState")).cancelQualityDialog();
        assertFalse(dialog.isShowing());
        view(R.id.poMenuBtn).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        standIn("reset");
        // Index 3 is the fourth item, "62 KB/s, 360p"; picking it turns automatic quality off.
        shadowOf(dialog).clickOnItem(3);
        assertFalse(info().isAutoQuality());
        waitUntil("360p segments", 30000, () -> hits("media.stand-in.example", "/hls/" + APP + "/360p/").contains(".mp3"));
    }

    /** S4: a limit error from options with its link; a failed options request offers retry, which loads again. */
    @Test
    public void showsErrorsAndRetries() {
        fragment.loadVideo(LIMIT, 0f);
        waitUntil("limit error", 20000, () -> shown(R.id.pclError)
                && text(R.id.pelDescription).equals("Вы исчерпали лимит просмотров на сегодня. Попробуйте завтра."));
        assertEquals("Подробнее", text(R.id.pelLink));
        assertTrue(shown(R.id.pelLink));

        // The drop command targets the options path, giving the failed options request that the
        // retry button answers.
        standIn("drop?path-prefix=/api/play/options/");
        fragment.loadVideo(APP, 0f);
        waitUntil("retry button", 30000, () -> shown(R.id.pelButton) && text(R.id.pelButton).equals("Попробовать снова"));
        // Reset before clicking retry, so the reload is not dropped again.
        standIn("reset");
        view(R.id.pelButton).performClick();
        waitPlaying(500);
        assertFalse(shown(R.id.pclError));
    }

    /** S5: an adult video shows the 18+ warning; its button starts the video. */
    @Test
    public void warnsAboutAdultVideo() {
        fragment.loadVideo(ADULT, 0f);
        waitUntil("18+ warning", 20000, () -> shown(R.id.pclError)
                && text(R.id.pelDescription).equals(fragment.getString(R.string.player_age_limit_18)));
        assertEquals(fragment.getString(R.string.player_i_am_18), text(R.id.pelButton));
        // Playback must not begin until the warning is accepted.
        assertEquals(0, info().getPositionMs());
        view(R.id.pelButton).performClick();
        waitPlaying(500);
        // Checks that the adult video itself loaded, since its duration (60 000 ms) differs from
        // APP's 120 000 ms.
        assertEquals(60000, info().getDurationMs());
    }

    /** S6: a live stream plays in live mode: no duration shown, the wall-clock time of the position known. */
    @Test
    public void playsLiveStream() {
        fragment.loadVideo(LIVE, 0f);
        waitUntil("live playing", 30000, () -> info().getPlayerMode() == RtVideoMode.LIVE && info().getWatchTime() > 1000);
        // INVISIBLE rather than GONE, so the duration slot keeps its space in the layout.
        assertEquals(View.INVISIBLE, view(R.id.pclDurationTime).getVisibility());
        // The live wall-clock time must be within 600 000 ms, that is 10 minutes, of the device
        // clock.
        assertTrue(Math.abs(info().getLiveDateTime() - System.currentTimeMillis()) < 600000);
    }

    /** S7: next/previous buttons; at the end the next video opens by itself after its countdown. */
    @Test
    public void playlistNavigation() {
        waitPlaying(500);
        presenter().addVideosToPlaylist(Arrays.asList(video(NEXT), video(APP)));
        // The navigation buttons are shown and hidden through their layout height, not their
        // visibility, so a height of 0 means hidden.
        assertTrue(view(R.id.poNext).getLayoutParams().height > 0);
        assertEquals(0, view(R.id.poPrevious).getLayoutParams().height);
        view(R.id.poNext).performClick();
        assertEquals(NEXT, playing());
        assertTrue(view(R.id.poPrevious).getLayoutParams().height > 0);

        // The long timeout lets NEXT play to its end before the next-video countdown appears.
        waitUntil("countdown", 120000, () -> shown(R.id.pclNextVideo) && ((ProgressBar) view(R.id.psvCountdown)).getProgress() > 0);
        waitUntil("next video opened", 20000, () -> APP.equals(playing()));
        view(R.id.poPrevious).performClick();
        assertEquals(NEXT, playing());
    }

    /** S8: the video pauses on audio-focus loss and while hidden, and resumes after. */
    @Test
    public void pausesOnFocusLossAndWhenHidden() {
        waitPlaying(500);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) fragment.requireContext()
                .getSystemService(android.content.Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(info().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(info().getPlayWhenReady());
        // Driving the activity lifecycle pauses playback in onPause and resumes it in onResume.
        controller.pause();
        assertFalse(info().getPlayWhenReady());
        controller.resume();
        assertTrue(info().getPlayWhenReady());
    }

    /** S9: a pinch zooms the picture while it goes on, and on release it snaps to filling the view. */
    @Test
    public void pinchZooms() {
        PinchForScaleView zoom = view(R.id.amTextureContainer);
        AspectRatioSurfaceLayout surface = view(R.id.amSurfaceLayout);
        surface.setAspectRatio(16f / 9);
        // Runs the looper so the new aspect ratio is laid out before the sizes are read.
        TestSupport.runFor(100);
        // The first finger goes down where pointer 0 of the pinch will be, at the centre minus
        // 100.
        zoom.onTouchEvent(touch(MotionEvent.ACTION_DOWN, zoom.getWidth() / 2f - 100, zoom.getHeight() / 2f));
        // Pointer index 1 is packed into the action bits, marking the second finger going down.
        zoom.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, zoom, 100));
        zoom.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, zoom, 130));
        zoom.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, zoom, 180));
        // The span grows from 200 to 360, a ratio of 1.8, so the live scale must be past 1.3.
        assertTrue(surface.getScaleX() > 1.3f);
        zoom.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, zoom, 180));
        zoom.onTouchEvent(touch(MotionEvent.ACTION_UP, zoom.getWidth() / 2f - 180, zoom.getHeight() / 2f));
        // On release the scale snaps to view height divided by surface height, so the picture
        // fills the view's height.
        assertEquals((float) zoom.getHeight() / surface.getHeight(), surface.getScaleX(), 0.001f);
        assertTrue(surface.getScaleX() > 1f);
    }

    /** S10: put on the back stack, its view gone, the player fragment lets the activity save its state. */
    @Test
    public void savesStateFromBackStack() {
        // Replacing the player and adding the change to the back stack keeps the fragment but
        // destroys its view.
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(ru.zaltalia.tv.R.id.playerContainer, new Fragment()).addToBackStack(null).commit();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        assertNull(fragment.getView());
        // There is no assertion after this: the test passes as long as saving the state does not
        // throw.
        controller.saveInstanceState(new Bundle());
    }

    /** S10: each command of RtPlayerFragment. */
    @Test
    public void fragmentCommands() {
        waitPlaying(500);
        // Half of 120 000 ms is 60 000 ms; waiting for at least 59 000 ms allows for rounding of
        // the position.
        fragment.seekTo(0.5f);
        waitUntil("seekTo", 20000, () -> fragment.getCurrentPlayInfo().getPositionMs() >= 59000);
        fragment.setFullscreenMode(true);
        assertTrue(shown(R.id.pclPlaybackInner));

        fragment.loadVideo(NEXT, 0f);
        // loadVideo switches the presenter at once, with no waiting needed.
        assertEquals(NEXT, playing());
        // The earlier video left something to go back to, so the previous button is shown.
        assertTrue(view(R.id.poPrevious).getLayoutParams().height > 0);
        fragment.setShowPlaylistNavigationButtons(false);
        assertEquals(0, view(R.id.poPrevious).getLayoutParams().height);
        fragment.setShowPlaylistNavigationButtons(true);

        presenter().addVideosToPlaylist(Collections.singletonList(video(APP)));
        // With auto-open off, the next-video screen still appears but its countdown must stay at 0
        // a second later.
        fragment.setAutoOpenNextVideo(false);
        waitUntil("next video screen", 120000, () -> shown(R.id.pclNextVideo));
        TestSupport.runFor(1000);
        assertEquals(0, ((ProgressBar) view(R.id.psvCountdown)).getProgress());
        fragment.cancelOpenNextVideoAnimation();
        // Cancelling brings the controls back and keeps NEXT as the current video.
        waitUntil("controls back", 5000, () -> !shown(R.id.pclNextVideo) && shown(R.id.pclPlayPause));
        assertEquals(NEXT, playing());

        fragment.stopCurrentVideo();
        assertNull(playing());
    }
}
