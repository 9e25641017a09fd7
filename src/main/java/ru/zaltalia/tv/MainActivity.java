package ru.zaltalia.tv;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

/**
 * Start screen: the fragment container and the bottom bar with the four tabs Ether, Radio, Votes
 * and Info. Ether is shown at start. One player, owned here, is shared by Ether and Radio, so the
 * radio keeps playing across tab switches.
 */
public class MainActivity extends AppCompatActivity {
    private SimpleExoPlayer player;
    private BottomNavigationView navigation;
    /**
     * Banner height in px for EtherFragment.
     */
    private int bannerHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments keep the context, the player and the bar in static fields that only
        // newInstance sets. Fragments restored by the fragment manager would see those of the
        // destroyed activity, so none are restored and the shown tab is always made anew.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        player = new SimpleExoPlayer.Builder(this).build();

        // The banner spans the screen width minus the 16dp side paddings of ether_fragment and
        // keeps the aspect ratio of its picture.
        Drawable banner = ContextCompat.getDrawable(this, R.drawable.banner);
        int bannerWidth = getResources().getDisplayMetrics().widthPixels
                - 2 * getResources().getDimensionPixelSize(R.dimen.screen_padding);
        bannerHeight = bannerWidth * banner.getIntrinsicHeight() / banner.getIntrinsicWidth();

        navigation = findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showTab(item.getItemId());
                return true;
            }
        });
        // EtherFragment.newInstance also sets the player the other screens stop, so Ether comes
        // first.
        showTab(R.id.tab_ether);
    }

    private void showTab(int itemId) {
        Fragment fragment;
        if (itemId == R.id.tab_radio) {
            fragment = RadioFragment.newInstance(this, player);
        } else if (itemId == R.id.tab_votes) {
            fragment = Debats_Info.newInstance(this, navigation);
        } else if (itemId == R.id.tab_info) {
            fragment = InfoFragment.newInstance(this);
        } else {
            fragment = EtherFragment.newInstance(this, player, bannerHeight);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
