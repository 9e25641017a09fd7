package ru.zaltalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.TestSupport;

/** A2 schedule card tap, A3 program list tap, A4 banner, A5 watch live. */
@RunWith(RobolectricTestRunner.class)
public class EtherFragmentTest {
    private MainActivity loaded() {
        MainActivity activity = Screens.main();
        TestSupport.waitUntil("ether loads", 20000, () -> Screens.hasText(activity.getWindow().getDecorView(), R.id.title_third_program)
                && ((ListView) activity.findViewById(R.id.list_programms)).getAdapter() != null);
        return activity;
    }

    @Test
    public void currentCardOpensItsProgramWithEpisodes() {
        MainActivity activity = loaded();
        int p = (LocalTime.now().getHour() + LocalDate.now().getDayOfYear()) % 6;
        Program_Info info = Screens.tapOpens(activity, activity.findViewById(R.id.second_program), Program_Info.class).get();
        assertEquals("" + (101 + p), info.getIntent().getStringExtra("id"));
        assertEquals(Screens.PROGRAMS[p], ((TextView) info.findViewById(R.id.title)).getText().toString());
        ListView episodes = info.findViewById(R.id.program_info_list);
        TestSupport.waitUntil("episodes", 20000, () -> episodes.getAdapter() != null);
        assertEquals(4, episodes.getAdapter().getCount());
        assertTrue(episodes.getAdapter().getItem(0).toString().startsWith(Screens.PROGRAMS[p] + ": выпуск от "));
    }

    @Test
    public void programListRowOpensProgram() {
        MainActivity activity = loaded();
        ListView list = activity.findViewById(R.id.list_programms);
        Program_Info info = Screens.tapOpens(activity, list.getAdapter().getView(2, null, list), Program_Info.class).get();
        assertEquals("103", info.getIntent().getStringExtra("id"));
        assertEquals("Кулинарный поединок", ((TextView) info.findViewById(R.id.title)).getText().toString());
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
        TestSupport.waitUntil("radio prepared", 10000, () -> EtherFragment.player.getPlaybackState() != Player.STATE_IDLE);
        Screens.tab(activity, R.id.tab_ether, EtherFragment.class);

        PlayerEther player = Screens.tapOpens(activity, activity.findViewById(R.id.play_stream), PlayerEther.class).get();
        assertEquals(Player.STATE_IDLE, EtherFragment.player.getPlaybackState());
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.playerContainer) instanceof CustomPlayerFragment);
        TestSupport.waitUntil("video options", 20000,
                () -> TestSupport.hits("renritec.ru", "/api/play/options/5a294ae1ed12c44c7053301fb5fa9ba0").length() > 0);
    }
}
