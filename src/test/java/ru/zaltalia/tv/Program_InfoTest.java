/*
 * Opens Program_Info for program "104" and checks its episode list and the clip overlay, which an
 * episode's preview opens and a tap or Back closes. It also checks the back row that finishes the
 * activity. One test feeds LoadInfoPrograms.onPostExecute hand-made JSON to check rows with
 * missing fields, https completion of a protocol-relative clip, and the height NonScrollListView
 * measures. Screens.clipCall completes the overlay's page load and returns the script call it
 * makes.
 */
package ru.zaltalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testing.TestSupport;

/** A7: Program_Info's episodes, the clip overlay opened and closed by tap and Back, the back row. */
@RunWith(RobolectricTestRunner.class)
public class Program_InfoTest {
    /**
     * The one-element array hands the list back to the caller and gives the lambda below a final
     * reference.
     */
    private static Program_Info open(ListView[] list) {
        Screens.main();
        Intent intent = new Intent().putExtra("title", "Музыкальный час").putExtra("id", "104");
        ActivityController<Program_Info> c = Robolectric.buildActivity(Program_Info.class, intent).setup();
        list[0] = c.get().findViewById(R.id.program_info_list);
        TestSupport.waitUntil("episodes", 20000, () -> list[0].getAdapter() != null);
        return c.get();
    }

    private static void tapEpisode(ListView list, int row) {
        // Builds the row from the adapter, checks that it belongs to this program, taps its
        // preview, and runs 100 ms so that posted work runs.
        View item = list.getAdapter().getView(row, null, list);
        assertTrue(((TextView) item.findViewById(R.id.text)).getText().toString().startsWith("Клипы и премьеры недели, "));
        item.findViewById(R.id.preview).performClick();
        TestSupport.runFor(100);
    }

    @Test
    public void episodeClipOverlayOpensAndCloses() {
        ListView[] list = new ListView[1];
        Program_Info activity = open(list);
        View overlay = activity.findViewById(R.id.web_rel_programs);
        WebView web = activity.findViewById(R.id.video_track_programs);
        tapEpisode(list[0], 0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay loads a local page; the clip arrives later, as a javascript: call once that
        // page finishes.
        assertEquals("file:///android_asset/video.html", shadowOf(web).getLastLoadedUrl());
        String init = Screens.clipCall(web);
        // Row 0 of program 104 embeds a path containing "/embed/104-0".
        assertTrue(init, init.startsWith("javascript:initIMG(\"<iframe id=\\\"iframeID\\\" src=\\\"https://") && init.contains("/embed/104-0"));

        activity.findViewById(R.id.touch_lin_programs).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        tapEpisode(list[0], 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // While the overlay is open, Back closes it instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void episodeWithoutClipLeavesOverlayClosed() {
        ListView[] list = new ListView[1];
        Program_Info activity = open(list);
        // Row 3 has no clip, so its preview leaves the overlay closed.
        tapEpisode(list[0], 3);
        assertEquals(View.GONE, activity.findViewById(R.id.web_rel_programs).getVisibility());
    }

    /** An episode without picture or clip keeps the rows aligned; a protocol-relative clip plays whole over https; the non-scrolling list measures every row. */
    @Test
    public void episodesMissingFieldsStayAligned() {
        ListView[] list = new ListView[1];
        Program_Info activity = open(list);
        activity.new LoadInfoPrograms().onPostExecute("[{\"title\":\"Без клипа\",\"preview_text\":\"-\"},"
                + "{\"title\":\"С клипом\",\"preview_text\":\"-\",\"img\":\"/e1.png\","
                + "\"video_code\":\"<iframe src=\\\"//media.stand-in.example/embed/e1\\\"></iframe>\"}]");
        Program_Info.List_Program_Info_Adapter adapter = (Program_Info.List_Program_Info_Adapter) list[0].getAdapter();
        // The second episode's relative image becomes absolute under the site's https origin and
        // stays at index 1, though the first has no img.
        assertEquals("https://zaltalia.ru/e1.png", adapter.img.get(1));
        adapter.getView(1, null, list[0]).findViewById(R.id.preview).performClick();
        TestSupport.runFor(100);
        WebView web = activity.findViewById(R.id.video_track_programs);
        // The "//" source gains "https:", and the iframe gains id iframeID while its src stays
        // whole.
        assertEquals("javascript:initIMG(\"<iframe id=\\\"iframeID\\\" src=\\\"https://media.stand-in.example/embed/e1\\\"></iframe>\");",
                Screens.clipCall(web));

        NonScrollListView whole = new NonScrollListView(activity);
        whole.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        whole.setAdapter(adapter);
        // Exact width of 1080 and unbounded height, as a scrolling parent would measure it.
        whole.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        View row = adapter.getView(0, null, whole);
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The list is at least two rows tall, so it measured every row rather than one.
        assertTrue(row.getMeasuredHeight() > 0 && whole.getMeasuredHeight() >= 2 * row.getMeasuredHeight());
    }
}
