package ru.zaltalia.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testing.TestSupport;

/** Shared steps of the app's screen tests: the launcher, its tabs and the screens it starts. */
final class Screens {
    static final String[] PROGRAMS = {"Утро на канале", "Новости", "Кулинарный поединок", "Музыкальный час",
            "Большой вопрос", "Кино на ночь"};

    private Screens() {
    }

    static MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil("ether", 5000, () -> shown(activity) instanceof EtherFragment);
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static <T extends Fragment> T tab(MainActivity activity, int tab, Class<T> type) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(tab);
        TestSupport.waitUntil("tab", 5000, () -> type.isInstance(shown(activity)));
        return type.cast(shown(activity));
    }

    static boolean hasText(View root, int id) {
        TextView text = root.findViewById(id);
        return text != null && text.getText().length() > 0;
    }

    /** Taps the view and returns the activity it starts, of the expected class, launched from that intent. */
    static <T extends Activity> ActivityController<T> tapOpens(Activity from, View tap, Class<T> type) {
        tap.performClick();
        TestSupport.runFor(50);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The texts of the shown TextViews, in view-tree order. */
    static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Lets the clip overlay's page finish loading and returns the call it then makes, slashes unescaped. */
    static String clipCall(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return shadowOf(web).getLastLoadedUrl().replace("\\/", "/");
    }

    static List<String> texts(View view) {
        return texts(view, new ArrayList<>());
    }
}
