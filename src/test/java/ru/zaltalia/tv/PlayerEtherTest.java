/*
 * Starts PlayerEther with an empty intent, plays its video through the audio/mpeg decoder that
 * PlaybackShadows registers, and drives its orientation behaviour. The fullscreen button locks
 * landscape and rotation readings release the lock. A landscape configuration change keeps
 * fullscreen and playback going. Back first returns to portrait and finishes only on the next
 * press.
 */
package ru.zaltalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ru.renritec.rutubeplayer.ui.fragment.RtPlayerFragment;
import ru.renritec.rutubeplayer.ui.view.playercontrols.SimplePlayerControlsView;
import testing.PlaybackShadows;
import testing.TestSupport;

/** A6: PlayerEther's fullscreen through the player's button, the rotation sensor and Back; the video survives the turn. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEtherTest {
    @Test
    public void fullscreenButtonRotationAndBack() {
        // Registered before setup so the player finds an audio/mpeg decoder.
        PlaybackShadows.addMp3Decoder();
        ActivityController<PlayerEther> controller = Robolectric.buildActivity(PlayerEther.class, new Intent()).setup();
        PlayerEther activity = controller.get();
        assertFalse(activity.getOrientationBehaviour().isFullscreen());

        RtPlayerFragment fragment = (RtPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playerContainer);
        // More than one second played proves playback started; this value is the baseline for the
        // check after rotation.
        TestSupport.waitUntil("playing", 30000, () -> fragment.getCurrentPlayInfo().getPositionMs() > 1000);
        long before = fragment.getCurrentPlayInfo().getPositionMs();
        fragment.getFullscreenClickListener().onFullscreenClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Reads the private rotationListener so that angles can be fed directly.
        OrientationEventListener sensor = ReflectionHelpers.getField(activity.getOrientationBehaviour(), "rotationListener");
        sensor.onOrientationChanged(2);
        sensor.onOrientationChanged(270);
        // A near-portrait reading followed by 270° releases the lock to UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The configuration change can replace the activity, so the instance is fetched again.
        PlayerEther rotated = controller.get();
        TestSupport.runFor(100);
        assertTrue(rotated.getOrientationBehaviour().isFullscreen());
        RtPlayerFragment player = (RtPlayerFragment) rotated.getSupportFragmentManager().findFragmentById(R.id.playerContainer);
        assertTrue(((SimplePlayerControlsView) player.requireView()
                .findViewById(ru.renritec.rutubeplayer.R.id.amPlayerConstols)).getFullscreenMode());
        // The position must pass the pre-rotation value by 500 ms, so the video went on across the
        // change.
        TestSupport.waitUntil("the video going on", 30000, () -> player.getCurrentPlayInfo().getPositionMs() > before + 500);

        // In fullscreen, Back only requests portrait; after the portrait change the next Back
        // finishes.
        rotated.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rotated.getRequestedOrientation());
        assertFalse(rotated.isFinishing());
        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
