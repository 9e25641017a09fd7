/*
 * Robolectric tests for the voting screens: the votes tab (Debats_Info) in MainActivity, the Rules
 * and Old_Debats activities, and the dialogs used to cast a vote. The helpers open the votes tab
 * and wait until its grid shows four options, in either voting mode or results mode. Results mode
 * is recognised by the like button being GONE in the first cell. Some tests feed a vote JSON
 * straight into LoadInfoPrograms.onPostExecute, so the adapter renders a chosen payload without a
 * request.
 */
package ru.zaltalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import testing.TestSupport;

/** A9 current vote, clip and rules; A10 casting a vote, results, coming back, closed vote; A11 previous vote. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Debats_InfoTest {
    /**
     * Option titles in the order the open vote lists them; results mode reorders them.
     */
    private static final String[] TITLES = {"Анна Ветрова — «Лето без тебя»", "Группа «Маяк» — «Дорога домой»",
            "Марк Орлов — «Танцуй со мной»", "Вера Лис — «Небо»"};

    private static View votes(MainActivity activity, boolean results) {
        return grid(Screens.tab(activity, R.id.tab_votes, Debats_Info.class).getView(), results);
    }

    private static View grid(View root, boolean results) {
        GridView grid = root.findViewById(R.id.grid_debats);
        // Passes only when there are four cells and the mode matches: the like button is GONE
        // exactly when results are expected.
        TestSupport.waitUntil("options", 20000, () -> grid.getChildCount() == 4
                && (grid.getChildAt(0).findViewById(R.id.like).getVisibility() == View.GONE) == results);
        return root;
    }

    private static String text(View root, int cell, int id) {
        // Indexes grid children, not adapter positions; the two match here because all four cells
        // are laid out.
        return ((TextView) ((GridView) root.findViewById(R.id.grid_debats)).getChildAt(cell).findViewById(id)).getText().toString();
    }

    private static int shown(View root, int cell, int id) {
        return ((GridView) root.findViewById(R.id.grid_debats)).getChildAt(cell).findViewById(id).getVisibility();
    }

    @Test
    public void currentVoteOptionClipAndRules() {
        TestSupport.standIn("reset");
        MainActivity activity = Screens.main();
        View root = votes(activity, false);
        assertTrue(((TextView) root.findViewById(R.id.text)).getText().toString().startsWith("Выбираем песню месяца!"));
        View more = root.findViewById(R.id.more_reading);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The read-more control hides itself after use.
        assertEquals(View.GONE, more.getVisibility());
        for (int i = 0; i < 4; i++) assertEquals(TITLES[i], text(root, i, R.id.title_track));
        GridView options = root.findViewById(R.id.grid_debats);
        // Passes the view for position 0 as the recycled view for position 1, checking that the
        // title is rebound rather than kept.
        View recycled = options.getAdapter().getView(1, options.getAdapter().getView(0, null, options), options);
        assertEquals(TITLES[1], ((TextView) recycled.findViewById(R.id.title_track)).getText().toString());

        ((GridView) root.findViewById(R.id.grid_debats)).getChildAt(1).findViewById(R.id.play_video).performClick();
        TestSupport.runFor(100);
        // Playing a clip opens a WebView overlay and hides the bottom navigation; touch_lin closes
        // it and brings the navigation back.
        View overlay = root.findViewById(R.id.web_rel), navigation = activity.findViewById(R.id.navigation);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, navigation.getVisibility());
        assertEquals("file:///android_asset/video.html", shadowOf((android.webkit.WebView) root.findViewById(R.id.video_track)).getLastLoadedUrl());
        root.findViewById(R.id.touch_lin).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, navigation.getVisibility());

        Rules rules = Screens.tapOpens(activity, root.findViewById(R.id.rules), Rules.class).get();
        rules.findViewById(R.id.back).performClick();
        assertTrue(rules.isFinishing());
    }

    @Test
    public void castVoteShowsSortedResultsAndComingBackKeepsThem() {
        TestSupport.standIn("reset");
        MainActivity activity = Screens.main();
        View root = votes(activity, false);
        ((GridView) root.findViewById(R.id.grid_debats)).getChildAt(2).findViewById(R.id.like).performClick();
        TestSupport.runFor(100);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(TITLES[2], ((TextView) confirm.findViewById(R.id.artist)).getText().toString());
        confirm.findViewById(R.id.btn_ok).performClick();
        Dialog thanks = ShadowDialog.getLatestDialog();
        // The thanks dialog is a new dialog, not the confirm dialog reused.
        assertNotSame(confirm, thanks);
        assertTrue(thanks.isShowing());
        assertTrue(Screens.texts(thanks.getWindow().getDecorView()).contains("Спасибо! Ваш голос учтён"));

        // Results appear in place, and they are still there after switching to another tab and
        // back.
        assertResults(grid(root, true));
        Screens.tab(activity, R.id.tab_info, InfoFragment.class);
        assertResults(votes(activity, true));
        assertTrue(TestSupport.hits("broadcast.example", "/api/vote/12/1203").contains("1203"));
    }

    private static void assertResults(View root) {
        assertEquals("Пользователи проголосовали за:", ((TextView) root.findViewById(R.id.title_debats_result)).getText().toString());
        // Cells come out in this order of options, which matches falling percentages: 43 % in cell
        // 0, 19 % in cell 2 and 10 % in cell 3.
        int[] order = {1, 0, 3, 2};
        for (int i = 0; i < 4; i++) assertEquals(TITLES[order[i]], text(root, i, R.id.title_track));
        assertEquals("43 %", text(root, 0, R.id.text_count_like));
        assertEquals("19 %", text(root, 2, R.id.text_count_like));
        // The chosen option, TITLES[2], lands in cell 3, so only that cell shows count_like_this.
        assertEquals(View.GONE, shown(root, 2, R.id.count_like_this));
        assertEquals(View.VISIBLE, shown(root, 3, R.id.count_like_this));
        // This field has no space before "%", unlike text_count_like.
        assertEquals("10%", text(root, 3, R.id.text_count_like_this));
    }

    @Test
    public void refusedVoteStillShowsResultsWithOldPercents() {
        TestSupport.standIn("reset");
        MainActivity activity = Screens.main();
        View root = votes(activity, false);
        // Sent after the open vote has loaded, so the vote is cast against a vote that has since
        // closed.
        TestSupport.standIn("vote/close");
        ((GridView) root.findViewById(R.id.grid_debats)).getChildAt(2).findViewById(R.id.like).performClick();
        TestSupport.runFor(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        grid(root, true);
        assertEquals(TITLES[2], text(root, 3, R.id.title_track));
        // The voted option still ends up in cell 3, but with 9% instead of the 10% an accepted
        // vote shows.
        assertEquals("9%", text(root, 3, R.id.text_count_like_this));
        TestSupport.standIn("reset");
    }

    @Test
    public void closedVoteShowsClosedBlock() {
        TestSupport.standIn("reset");
        // Sent before the activity is built, so the tab loads the closed vote from the start.
        TestSupport.standIn("vote/close");
        MainActivity activity = Screens.main();
        View root = Screens.tab(activity, R.id.tab_votes, Debats_Info.class).getView();
        TestSupport.waitUntil("closed", 20000, () -> root.findViewById(R.id.lin_2_).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.lin_1_).getVisibility());
        TestSupport.standIn("reset");
    }

    @Test
    public void previousVoteShowsEarlierChoice() {
        TestSupport.standIn("reset");
        MainActivity activity = Screens.main();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("selectdeb\u0435id", "11").putString("selectdebats", "1101").commit();
        View root = votes(activity, false);
        Old_Debats old = Screens.tapOpens(activity, root.findViewById(R.id.old_debats), Old_Debats.class).get();
        GridView grid = old.findViewById(R.id.grid_debats);
        TestSupport.waitUntil("results", 20000, () -> grid.getChildCount() == 4);
        View o = old.getWindow().getDecorView();
        assertEquals("Кулинарный поединок: финал", text(o, 1, R.id.title_track));
        assertEquals(View.VISIBLE, shown(o, 1, R.id.count_like_this));
        assertEquals("28 %", text(o, 1, R.id.text_count_like_this));
        // Old_Debats formats this field as "40.0 %", unlike the votes tab's "43 %".
        assertEquals("40.0 %", text(o, 0, R.id.text_count_like));

        grid.getChildAt(1).findViewById(R.id.play_video).performClick();
        TestSupport.runFor(100);
        assertEquals(View.VISIBLE, old.findViewById(R.id.web_rel).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        // Back first closes the clip overlay and leaves the activity open; only the back button
        // finishes it.
        old.onBackPressed();
        assertEquals(View.GONE, old.findViewById(R.id.web_rel).getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertFalse(old.isFinishing());
        old.findViewById(R.id.back).performClick();
        assertTrue(old.isFinishing());
    }

    /** A vote of one option whose picture is only main2x, open and answered; the previous vote of one option plays its protocol-relative clip whole. */
    @Test
    public void singleOptionVotes() {
        TestSupport.standIn("reset");
        MainActivity activity = Screens.main();
        View root = votes(activity, false);
        GridView grid = root.findViewById(R.id.grid_debats);
        // The src is protocol-relative, starting with "//"; the final assertion expects "https:"
        // put in front of it.
        String clip = "<iframe src=\\\"//media.stand-in.example/embed/one\\\"></iframe>";
        // The end date is 2 × 86 400 000 ms, that is 48 hours, ahead, so the vote counts as open.
        // The only option's picture is set only in main2x.
        String vote = "{\"id\":12,\"dateStopVoting\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(
                System.currentTimeMillis() + 2 * 86400000L)) + "\",\"image\":{\"main\":\"/upload/vote/12.png\",\"main2x\":\"\"},"
                + "\"text\":\"Один вариант\",\"voteItems\":[{\"id\":1205,\"title\":\"Один\",\"image\":{\"main\":\"\","
                + "\"main2x\":\"/upload/vote/1205@2x.png\"},\"percent\":100,\"videoCode\":\"" + clip + "\"}]}";
        Debats_Info votes = (Debats_Info) Screens.shown(activity);
        // Feeds the JSON directly to the task's result handler, with no network request.
        votes.new LoadInfoPrograms().onPostExecute(vote);
        assertEquals(1, grid.getAdapter().getCount());
        // Storing the vote's id 12 and a date marks it as answered, so the second feed renders
        // that state with the same single option.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("selectdeb\u0435id", "12").putString("datedebats", String.valueOf(new Date())).commit();
        votes.new LoadInfoPrograms().onPostExecute(vote);
        TestSupport.runFor(100);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Один", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.title_track)).getText().toString());

        Intent previous = new Intent(activity, Old_Debats.class).putExtra("old_deb_id_", "11").putExtra("old_deb_id_select", "-1");
        Old_Debats old = Robolectric.buildActivity(Old_Debats.class, previous).setup().get();
        GridView oldGrid = old.findViewById(R.id.grid_debats);
        // Old_Debats first loads its own previous vote of four options; the single-option JSON
        // then replaces it.
        TestSupport.waitUntil("results", 20000, () -> oldGrid.getChildCount() == 4);
        old.new LoadInfoPrograms().onPostExecute(vote);
        TestSupport.runFor(100);
        assertEquals(1, oldGrid.getAdapter().getCount());
        oldGrid.getAdapter().getView(0, null, oldGrid).findViewById(R.id.play_video).performClick();
        TestSupport.runFor(100);
        WebView web = old.findViewById(R.id.video_track);
        // The clip reaches initIMG with id="iframeID" added and the src turned into an https URL.
        assertEquals("javascript:initIMG(\"<iframe id=\\\"iframeID\\\" src=\\\"https://media.stand-in.example/embed/one\\\"></iframe>\");",
                Screens.clipCall(web));
    }
}
