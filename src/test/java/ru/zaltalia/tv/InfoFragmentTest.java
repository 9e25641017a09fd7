/*
 * Checks that the Info tab's privacy row starts Policy_Privacy, including when InfoFragment's
 * static context field is null, and that Policy_Privacy's back row finishes it. Also checks that
 * CustomAdmanViewBaner hands out one bind factory.
 */
package ru.zaltalia.tv;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A12 Info's privacy row opening and closing Policy_Privacy; A13 the Adman banner's bind factory. */
@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {
    @Test
    public void privacyRowOpensPolicyAndBackRowClosesIt() {
        MainActivity activity = Screens.main();
        InfoFragment info = Screens.tab(activity, R.id.tab_info, InfoFragment.class);
        Policy_Privacy policy = Screens.tapOpens(activity, info.getView().findViewById(R.id.privatepolicy), Policy_Privacy.class).get();
        // More than one shown text means the policy content was laid out, not just a title.
        assertTrue(Screens.texts(policy.getWindow().getDecorView()).size() > 1);
        policy.findViewById(R.id.back).performClick();
        assertTrue(policy.isFinishing());
    }

    @Test
    public void privacyRowOfAFragmentTheSystemRecreated() {
        MainActivity activity = Screens.main();
        // With the static context cleared, the new InfoFragment must still start Policy_Privacy,
        // which tapOpens asserts.
        ReflectionHelpers.setStaticField(InfoFragment.class, "context", null);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new InfoFragment()).commitNow();
        Screens.tapOpens(activity, activity.findViewById(R.id.privatepolicy), Policy_Privacy.class);
    }

    @Test
    public void admanBannerHandsOutItsBindFactory() {
        CustomAdmanViewBaner banner = new CustomAdmanViewBaner(Screens.main());
        assertTrue(banner.factory() instanceof CustomAdmanViewBindFactory);
        // Repeated calls return the same object.
        assertSame(banner.factory(), banner.factory());
    }
}
