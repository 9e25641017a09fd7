/*
 * Launches MainActivity and waits for the Ether tab and its schedule, then checks the banner
 * height. It switches to radio, votes and info through the bottom navigation, each time waiting
 * for the container's fragment and its loaded text, and then runs the activity's teardown.
 */
package ru.zaltalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testing.TestSupport;

/** A1: the launcher shows Ether first and switches through the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnEtherAndSwitchesTabs() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Two waits: the fragment appears first, and the schedule text only arrives after its
        // load.
        TestSupport.waitUntil("ether fragment", 5000, () -> shown(activity) instanceof EtherFragment);
        TestSupport.waitUntil("schedule", 20000, () -> {
            TextView title = activity.findViewById(R.id.title_second_program);
            return title != null && title.getText().length() > 0;
        });

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(R.id.tab_ether, navigation.getSelectedItemId());
        Drawable banner = activity.getDrawable(R.drawable.banner);
        // The banner keeps the drawable's aspect over the padded width: e.g. 1080 − 2·16 = 1048 px
        // and a 600×200 drawable give 1048·200/600 = 349, truncated.
        int width = activity.getResources().getDisplayMetrics().widthPixels
                - 2 * activity.getResources().getDimensionPixelSize(R.dimen.screen_padding);
        assertEquals(width * banner.getIntrinsicHeight() / banner.getIntrinsicWidth(),
                activity.findViewById(R.id.reklama).getLayoutParams().height);
        navigation.setSelectedItemId(R.id.tab_radio);
        TestSupport.waitUntil("radio", 20000, () -> shown(activity) instanceof RadioFragment
                && Screens.hasText(activity.findViewById(R.id.container), R.id.name_track));
        navigation.setSelectedItemId(R.id.tab_votes);
        TestSupport.waitUntil("votes", 20000, () -> shown(activity) instanceof Debats_Info
                && Screens.hasText(activity.findViewById(R.id.container), R.id.text));
        navigation.setSelectedItemId(R.id.tab_info);
        TestSupport.waitUntil("info", 5000, () -> shown(activity) instanceof InfoFragment);
        assertTrue(shown(activity).getView().isShown());
        // Runs pause, stop and destroy so the fragments' teardown runs within the test.
        controller.pause().stop().destroy();
    }

    /**
     * Same lookup as Screens.shown: the fragment now in R.id.container.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
