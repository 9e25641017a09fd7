/*
 * Plays a fixed MP3 radio stream through an ExoPlayer supplied by the caller, shows the current
 * and recent tracks, and ties a volume bar to the music stream. onCreateView starts
 * LoadStreamInfo, which fills the title, cover, blurred background and up to three past tracks,
 * stores uniqueid and starts a 5 s pollTimer. When the timer ends it runs LoadRadioId, which
 * compares the feed's current id with uniqueid. A match restarts the timer; a change fetches the
 * full info again, which makes a new timer. The play button toggles the stream, and onDestroy
 * cancels both timers.
 */
package ru.zaltalia.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioFragment extends Fragment {

    /**
     * Set by newInstance for the fragment it returns. They must be set before onCreateView, which
     * uses both.
     */
    private Context context;
    /**
     * Owned by the caller; this fragment only prepares and stops it.
     */
    private SimpleExoPlayer player;

    public static Fragment newInstance(Context context, SimpleExoPlayer player) {
        RadioFragment fragment = new RadioFragment();
        fragment.context = context;
        fragment.player = player;
        return fragment;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The polling stops with the fragment; a fetch still under way finds it gone.
        if (marqueeTimer != null) marqueeTimer.cancel();
        if (pollTimer != null) pollTimer.cancel();
    }


    /**
     * Root of the inflated layout. LoadStreamInfo's onPostExecute reads it to find its views.
     */
    public View view;

    /**
     * Reflects only this fragment's own play and stop taps, and chooses which branch the play
     * button runs.
     */
    private boolean stream_playing = false;

    private ImageView streem_play;

    private TickSeekBar seekBar;

    /**
     * Id of the track on screen. LoadRadioId compares the feed's id against it to decide whether
     * to refresh.
     */
    public String uniqueid;
    public int next;
    /**
     * marqueeTimer is a 3 s countdown that turns on the title's marquee; pollTimer is a 5 s
     * countdown whose end triggers LoadRadioId.
     */
    public CountDownTimer marqueeTimer;
    public CountDownTimer pollTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.radio_fragment,container,false);


        // Its onPostExecute runs on the main thread after onCreateView returns, so view is already
        // assigned by then.
        new RadioFragment.LoadStreamInfo().execute();

        streem_play = view.findViewById(R.id.streem_play);
        streem_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stream_playing) {
                    try {
                    // A failing stop is swallowed and leaves stream_playing true, though the icon
                    // still switches to play.
                    player.stop(true);
                    stream_playing = false;}
                    catch (Exception e){

                    }
                    streem_play.setImageResource(R.drawable.play_radio);
                }
                else {
                    try {
                        DataSource.Factory dataSourceFactory;
                        // The string is the user agent sent with the stream requests.
                        dataSourceFactory = new DefaultHttpDataSourceFactory("mediaPlayerSample");
                        ExtractorsFactory extractorsFactory;
                        extractorsFactory = new DefaultExtractorsFactory();
                        MediaSource mediaSource;
                        // Progressive MP3 source.
                        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse("https://tntradio.hostingradio.ru:8027/tntradio128.mp3?radiostatistica=tntmusicandroid")));
                    // prepare loads the source and setPlayWhenReady starts playback once it is
                    // buffered. Any exception while building or preparing the source resets the
                    // player and the button.
                    player.prepare(mediaSource);
                    player.setPlayWhenReady(true);
                    stream_playing = true;
                    streem_play.setImageResource(R.drawable.pause_radio);}
                    catch (Exception e){
                        player.stop(true);
                        streem_play.setImageResource(R.drawable.play_radio);
                        stream_playing = false;
                    }
                }
            }
        });


        seekBar = view.findViewById(R.id.volume_bar);
        // The range runs from 0 to the device's music-stream maximum, so a progress value is a
        // volume index as it stands.
        seekBar.setMax(getSoudValueMax(context));
        seekBar.setMin(0);
        seekBar.setProgress(getSoudValue(context));


        // The root must hold focus for the key listener below to receive the volume keys.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // keep the volume bar in sync with the hardware volume keys
        view.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                 if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        seekBar.setMax(getSoudValueMax(context));
                        seekBar.setMin(0);
                        seekBar.setProgress(getSoudValue(context));
                    // Returning false leaves the key to the system, which changes the volume. The
                    // listener also fires on key up, and by then the bar reads the new level.
                    return false;
                }
                else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    seekBar.setMax(getSoudValueMax(context));
                    seekBar.setMin(0);
                    seekBar.setProgress(getSoudValue(context));
                    return false;
                }
                else {
                    return false;
                }
            }
        });

      seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
          @Override
          public void onSeeking(SeekParams seekParams) {
              AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
              // The progress is passed straight through as the volume index. FLAG_SHOW_UI shows
              // the system volume panel on each change.
              audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_SHOW_UI);
          }

          @Override
          public void onStartTrackingTouch(TickSeekBar seekBar) {

          }

          @Override
          public void onStopTrackingTouch(TickSeekBar seekBar) {

          }
      });

        return view;
    }
    /**
     * A cheap check of the station's current track id, run each time pollTimer ends.
     */
    class LoadRadioId extends AsyncTask<String, Integer, String> {
        String resultJson = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                URL obj = new URL("https://meta.fmgid.com/stations/tntradio/id.json");
                HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                con.setRequestMethod("GET");


                int responseCode = con.getResponseCode();
                // Any other status leaves resultJson empty. The parse then fails, and the timer
                // checks again later.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuffer jsonString = new StringBuffer();
                    InputStream is = con.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;

                    while ((line = rd.readLine()) != null) {
                        jsonString.append(line);
                    }

                    resultJson = jsonString.toString();
                }
                // Releases the connection and the readers on its streams.
                con.disconnect();
            } catch (Exception e) {
                Log.e("Error",String.valueOf(e));
            }
            return resultJson;
        }

        @Override
        protected void onPostExecute(String resultJson) {
            // Once the fragment is detached, the result is dropped and no timer or fetch starts,
            // which ends the polling.
            if (!isAdded()) return;
            try {
                JSONObject objInsideArray = new JSONObject(resultJson);
                String current_uniqueid = objInsideArray.getString("uniqueid");
                Log.e("uniqueid_2",current_uniqueid);
                // uniqueid is always set here, because LoadRadioId only starts from pollTimer,
                // which LoadStreamInfo creates after storing uniqueid.
                Log.e("uniqueid",uniqueid);
                // same track still playing: poll again later, otherwise reload the stream info
                if (uniqueid.equals(current_uniqueid)){
                    pollTimer.cancel();
                    // Cancelling and then starting runs the 5 s countdown again from the
                    // beginning.
                    pollTimer.start();
                }else {
                    pollTimer.cancel();
                    // When it succeeds, LoadStreamInfo replaces pollTimer with a new timer.
                    new RadioFragment.LoadStreamInfo().execute();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                pollTimer.start();
            }
        }
    }

    private HostnameVerifier getHostnameVerifier() {
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv =
                        HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify("metaserver.hostingradio.ru", session);
            }
        };
        return hostnameVerifier;
    }

    /**
     * Fetches the station's full now-playing JSON and rebuilds the track views from it.
     */
    class LoadStreamInfo extends AsyncTask<String, Integer, String> {
        String resultJson = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                URL obj = new URL("https://metaserver.hostingradio.ru/tntradio.json");
                HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                con.setRequestMethod("GET");


                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuffer jsonString = new StringBuffer();
                    InputStream is = con.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;

                    while ((line = rd.readLine()) != null) {
                        jsonString.append(line);
                    }

                    resultJson = jsonString.toString();

                } else {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                }
                // Releases the connection and the readers on its streams.
                con.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultJson;
        }

        @Override
        protected void onPostExecute(String resultJson) {
            if (!isAdded()) return;
            final TextView name_track = view.findViewById(R.id.name_track);
            try {
                JSONObject objInsideArray = new JSONObject(resultJson);
                // A missing key here or below throws JSONException. Views already set keep their
                // new values, and no pollTimer is created.
                next = objInsideArray.getInt("next");
                String artist_track = objInsideArray.getString("artist");
                String name_track_str = objInsideArray.getString("title");
                // Shown as "Artist - Title".
                name_track_str = artist_track+" - "+name_track_str;
                uniqueid = objInsideArray.getString("uniqueid");
                Log.e("uniqueid",uniqueid);
                name_track.setText(name_track_str);
                    // After 3 s the title is selected, which a marquee-ellipsized TextView needs
                    // before it scrolls.
                    marqueeTimer = new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            name_track.setSelected(true);
                        }
                    }.start();

                String cover = objInsideArray.getString("cover");
                final ImageView icon_track = view.findViewById(R.id.icon_track);
                final ImageView fon = view.findViewById(R.id.fon);

                // Loads the cover as a bitmap. The same bitmap goes to the icon and, blurred, to
                // the background.
                Glide.with(context)
                        .asBitmap()
                        .load(cover)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                icon_track.setImageBitmap(resource);
                                fon.setImageBitmap(myblur(resource,context));
                            }
                        });

                LinearLayout list_track = view.findViewById(R.id.list_track);
                // Clears the rows from the previous result before the new ones are added.
                list_track.removeAllViewsInLayout();
                JSONArray listTrack = objInsideArray.getJSONArray("prev_tracks");

                // show up to the three most recent tracks, newest first
                for (int u = listTrack.length()-1; u >= Math.max(0, listTrack.length()-3); u--){
                    JSONObject objlistTrack = listTrack.getJSONObject(u);

                    LayoutInflater inflater= LayoutInflater.from(context);
                    // This local view shadows the fragment's view field inside the loop.
                    View view = inflater.inflate(R.layout.last_track, null);

                    String listTrackIcon = objlistTrack.getString("cover");
                    ImageView icon_last_track = view.findViewById(R.id.icon_last_track);
                    Glide.with(context).load(listTrackIcon).into(icon_last_track);
                    String title_last_track = objlistTrack.getString("artist")+" - "+objlistTrack.getString("title");
                    ((TextView)view.findViewById(R.id.name_last_track)).setText(title_last_track);

                    // The first row added, which is the newest track, hides its child R.id.view.
                    if (u == listTrack.length()-1){
                        view.findViewById(R.id.view).setVisibility(View.GONE);
                    }

                    list_track.addView(view);

                }
                // Each successful load starts a new 5 s poll.
                pollTimer = new CountDownTimer(5000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        new RadioFragment.LoadRadioId().execute();
                    }
                }.start();


            } catch (JSONException e) {
                // Any parse failure, including the empty result of a failed request, fetches again
                // at once, without the 5 s wait.
                new RadioFragment.LoadStreamInfo().execute();
            }

        }
    }

    /**
     * Returns a blurred copy of the bitmap at the same size. scale is 1, so the scaled bitmap
     * matches the source. The output starts as a copy, the intrinsic writes the blur into its
     * allocation, and copyTo moves the pixels back into that bitmap.
     */
    public static Bitmap myblur(Bitmap ori, Context context) {
        float scale = 1f;
        int width = Math.round(ori.getWidth() * scale);
        int height = Math.round(ori.getHeight() * scale);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(ori, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        // A radius of 9 px, inside the 0 to 25 range the blur intrinsic accepts.
        theIntrinsic.setRadius(10 - 1);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // Destroying the context frees the script and allocations made on it.
        rs.destroy();
        return outputBitmap;
    }

    public static int getSoudValue(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The current index of the music stream, between 0 and the value from getSoudValueMax.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getSoudValueMax(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
