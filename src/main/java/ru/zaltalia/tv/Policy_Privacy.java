/*
 * Screen that shows the privacy policy layout and closes on a tap of the back control.
 */
package ru.zaltalia.tv;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class Policy_Privacy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy__privacy);

        // On API 19 and above the window may lay out beyond the screen decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) getWindow() . setFlags ( WindowManager. LayoutParams . FLAG_LAYOUT_NO_LIMITS , WindowManager. LayoutParams . FLAG_LAYOUT_NO_LIMITS) ;

        RelativeLayout back = findViewById(R.id.back); back.setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) {finish(); } });
    }
}
