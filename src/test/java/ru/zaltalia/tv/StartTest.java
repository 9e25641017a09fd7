/*
 * Launches MainActivity and waits for the schedule and the program list. It prints every shown
 * text and saves a PNG of the whole window to target/start/main.png, drawn with Robolectric's
 * native graphics. It then checks the current card against the hour-based schedule and that all
 * six programs are listed and shown.
 */
package ru.zaltalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testing.TestSupport;

/** The start (README): MainActivity with the loads finished, its texts printed and a PNG saved; A2/A3 display. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void showsScheduleAndProgramsFromTheStandIn() throws Exception {
        MainActivity activity = Screens.main();
        ListView list = activity.findViewById(R.id.list_programms);
        TestSupport.waitUntil("schedule and programs", 20000,
                () -> Screens.hasText(activity.getWindow().getDecorView(), R.id.title_third_program) && list.getAdapter() != null);
        // An extra 1.5 s after both loads, so late work is drawn into the snapshot.
        TestSupport.runFor(1500);

        View decor = activity.getWindow().getDecorView();
        List<String> texts = Screens.texts(decor);
        texts.forEach(System.out::println);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start/main.png");
        // Creates target/start under the working directory when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        int hour = LocalTime.now().getHour(), day = LocalDate.now().getDayOfYear();
        // The current card starts on the hour, e.g. "09:00" at 9:15, and shows PROGRAMS[(hour +
        // day of year) % 6]: hour 9 on day 100 gives 109 % 6 = 1.
        assertEquals(String.format("%02d:00", hour), ((TextView) activity.findViewById(R.id.time_second_program)).getText().toString());
        assertEquals(Screens.PROGRAMS[(hour + day) % 6], ((TextView) activity.findViewById(R.id.title_second_program)).getText().toString());
        assertEquals(Screens.PROGRAMS.length, list.getAdapter().getCount());
        assertTrue(texts.containsAll(List.of(Screens.PROGRAMS)));
    }
}
