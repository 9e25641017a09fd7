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
import testing.TestSupport;

/** A6: PlayerEther's fullscreen through the player's button, the rotation sensor and Back. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEtherTest {
    @Test
    public void fullscreenButtonRotationAndBack() {
        ActivityController<PlayerEther> controller = Robolectric.buildActivity(PlayerEther.class, new Intent()).setup();
        PlayerEther activity = controller.get();
        assertFalse(activity.getOrientationBehaviour().isFullscreen());

        RtPlayerFragment fragment = (RtPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playerContainer);
        fragment.getFullscreenClickListener().onFullscreenClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        OrientationEventListener sensor = ReflectionHelpers.getField(activity.getOrientationBehaviour(), "rotationListener");
        sensor.onOrientationChanged(2);
        sensor.onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        PlayerEther rotated = controller.get();
        TestSupport.runFor(100);
        assertTrue(rotated.getOrientationBehaviour().isFullscreen());

        rotated.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rotated.getRequestedOrientation());
        assertFalse(rotated.isFinishing());
        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
