/*
 * Shows a live channel screen with an ad banner, a button that opens the stream player, three
 * schedule cards and a scrollable list of programs. newInstance must create the fragment, because
 * it stores the context in the instance and the shared player and banner height in static fields,
 * and onCreateView and every click handler read them. onCreateView inflates ether_fragment, sizes
 * and wires the banner and play button, and then starts two AsyncTasks. LoadTVProgram downloads a
 * dated schedule, and on the main thread it picks the previous, current and next items for the
 * device's clock and fills the cards and their click targets. LoadPrograms downloads a catalogue
 * and hands three index-aligned lists to List_Programs_Adapter. Both tasks read the view field and
 * only print stack traces when they fail, which leaves the affected views as they were.
 */
package ru.zaltalia.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.jcminarro.roundkornerlayout.RoundKornerLinearLayout;
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the inflated root and the program lists per instance, while the player and banner height
 * are static and shared by every instance. Most of the logic runs in the two inner AsyncTask
 * classes, which, as non-static inner classes, read this fragment's fields when their results
 * arrive.
 */
public class EtherFragment extends Fragment{

    /**
     * Written only by newInstance, for the fragment it returns. A fragment created without
     * newInstance has none.
     */
    private Context context;

    /**
     * Set by each onCreateView. Both tasks look up their views in whatever root this holds when
     * their onPostExecute runs, so a task that finishes after a new inflation fills the newer
     * root.
     */
    private View view;
    /**
     * Replaced together with id_programs and img_programs in LoadPrograms.onPostExecute. Index k
     * of the three lists describes the same catalogue entry, and they stay null until that task
     * first finishes.
     */
    private ArrayList<String> title_programs;
    private ArrayList<String> id_programs;
    private ArrayList<String> img_programs;
    /**
     * Static, so each call to newInstance replaces it for every EtherFragment, including ones
     * already on screen. The play button's handler stops whichever player was stored last.
     */
    public static SimpleExoPlayer player;

    /**
     * Static, in pixels, and applied unchanged to the banner's layout height in onCreateView, with
     * no dp conversion. The most recent newInstance call decides it for all instances.
     */
    private static int height_reklama;

    /**
     * Stores the player and the banner height in static fields and the context in the new
     * fragment, then returns it with no arguments Bundle. The values are read later in
     * onCreateView and in the click handlers, so they must be set before the view is created.
     */
    public static Fragment newInstance(Context c, SimpleExoPlayer p, int bannerHeight){
        EtherFragment fragment = new EtherFragment();
        fragment.context = c;
        // Assigning a static field here means creating a second fragment changes the player the
        // first one will stop.
        player = p;
        height_reklama = bannerHeight;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The result is kept in the view field for the tasks started below.
        view = inflater.inflate(R.layout.ether_fragment, container, false);

        RoundedImageView reklama = view.findViewById(R.id.reklama);

        // The cast to LinearLayout.LayoutParams only holds while the banner's parent in
        // ether_fragment is a LinearLayout. Any other parent type makes this line throw
        // ClassCastException.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) reklama.getLayoutParams();
        // The value is written in pixels exactly as passed to newInstance. A caller holding a dp
        // value must convert it first, for example with a density of 2.0, 100dp becomes 200.
        param.height = height_reklama;
        // Calling setLayoutParams again makes the view request a new layout, so the changed height
        // takes effect.
        reklama.setLayoutParams(param);

        reklama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an https Uri lets the system choose an app that can show web
                // pages. The fixed address does not depend on any schedule or catalogue data.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://advertiser.example/product.html"));
                // Uses the context stored by newInstance rather than the fragment's host, so the
                // banner only opens when that context was supplied.
                context.startActivity(browserIntent);
            }
        });

        RoundKornerLinearLayout play_stream = view.findViewById(R.id.play_stream);
        play_stream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true to stop resets the shared ExoPlayer as well as stopping it. Its
                // playlist and position are cleared before PlayerEther starts.
                player.stop(true);
                // Builds an explicit intent for PlayerEther from the stored context. No extras are
                // added, so PlayerEther has to work out what to play by itself.
                Intent ether_player = new Intent(context, PlayerEther.class);
                // Unlike the other handlers, this one calls the fragment's own startActivity,
                // which goes through the host activity rather than the stored context.
                startActivity(ether_player);
            }
        });

        // On current Android versions AsyncTask.execute queues tasks on one serial background
        // executor. The schedule request therefore finishes its doInBackground before the
        // catalogue request starts, and each task is started again every time the view is
        // recreated.
        new LoadTVProgram().execute();
        // Its result fills the list_programms ListView, which does not depend on the schedule
        // cards, so the two tasks share only the view field.
        new LoadPrograms().execute();

        return view;
    }

    /**
     * Fetches the schedule as a JSON array of days, each holding "date" and "items", on a
     * background thread. On the main thread it sets the three cards from the item running now and
     * its neighbours, so the array has to be ordered by day and each day's items by time.
     */
    class LoadTVProgram extends AsyncTask<String, Integer, String> {
        /**
         * Defaults to an empty string and is only replaced when the server answers 200. Every
         * other outcome returns "" to onPostExecute.
         */
        String resultJson = "";

        @Override
        protected String doInBackground(String... params) {

            URL url = null;
            try {
                // A fixed endpoint with no query parameters returns the whole schedule, and the
                // date filtering happens on the client in onPostExecute.
                url = new URL("https://channel.example/api/program.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                // Turning caching off makes each fragment inflation fetch the schedule again
                // instead of reusing a cached response.
                connection.setUseCaches(false);
                //Send request
                connection.connect();

                // Reading the response code is what sends the request and waits for the status.
                // Only HTTP_OK lets the body become resultJson.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //Reading response
                    StringBuffer jsonString = new StringBuffer();

                    InputStream is = connection.getInputStream();
                    // Without a named charset InputStreamReader uses the platform default, which
                    // on Android is UTF-8.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    // readLine strips line terminators, so the joined text has no line breaks. A
                    // JSON document parses the same without them, because JSON strings cannot hold
                    // raw newlines.
                    while ((line = br.readLine()) != null) {
                        jsonString.append(line);
                    }
                    resultJson = jsonString.toString();
                } else {
                    // The error body is read to its end, but only into a local builder. resultJson
                    // keeps its empty default, so onPostExecute receives "".
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getErrorStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine + "\n");
                    }
                }
                // Releases the connection and the readers on its streams.
                connection.disconnect();
            } catch (Exception e1) {
                // Any failure here, such as no network, a timeout or a null error stream, is
                // caught and printed. The method then returns the empty resultJson.
                e1.printStackTrace();
            }
            return resultJson;
        }


        @Override
        protected void onPostExecute(String strJson) {
            // One Date feeds both strings, so the date and the clock time always describe the same
            // moment, even around midnight.
            Date currentTime = new Date();

            // The pattern "dd.MM.yyyy" gives a value like "07.03.2024" style text with zero
            // padding. A day matches only when its "date" string equals this exactly.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            final String currentDate = dateFormat.format(currentTime);

            // "HH" is the 24-hour clock with zero padding, so the text is always two digits, a
            // colon and two digits, for example "09:05". The parsing below depends on that fixed
            // shape.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            final String currentTimeText = timeFormat.format(currentTime);

            // Card one is the previous item, card two the current item and card three the next
            // item. For the first and third cards the time, icon, title and description views are
            // looked up. The second card gets no description view, so it only shows time, title
            // and icon.
            TextView time_first_program = view.findViewById(R.id.time_first_program);
            RoundedImageView icon_first_program = view.findViewById(R.id.icon_first_program);
            TextView title_first_program = view.findViewById(R.id.title_first_program);
            TextView text_first_program = view.findViewById(R.id.text_first_program);

            TextView time_second_program = view.findViewById(R.id.time_second_program);
            RoundedImageView icon_second_program = view.findViewById(R.id.icon_second_program);
            TextView title_second_program = view.findViewById(R.id.title_second_program);
            TextView text_second_program = view.findViewById(R.id.text_second_program);

            TextView time_third_program = view.findViewById(R.id.time_third_program);
            RoundedImageView icon_third_program = view.findViewById(R.id.icon_third_program);
            TextView title_third_program = view.findViewById(R.id.title_third_program);
            TextView text_third_program = view.findViewById(R.id.text_third_program);

            // The clickable container of the next card. Its listener is set wherever the third
            // card gets an item with a non-empty programId.
            LinearLayout track = view.findViewById(R.id.last_track);

            // The clickable container of the current card.
            RoundKornerRelativeLayout second_program = view.findViewById(R.id.second_program);
            // The clickable container of the previous card.
            LinearLayout prog_1 = view.findViewById(R.id.prog_1);

            // When the chosen item has an empty description, this container and first_info get new
            // layout params and their description view is hidden.
            final LinearLayout third_info = view.findViewById(R.id.third_info);
            final LinearLayout first_info = view.findViewById(R.id.first_info);

            // Fill the previous, current and next program cards from today's schedule
            try {
                // An empty strJson, which is what every failed download produces, makes this
                // constructor throw JSONException. The catch at the end then leaves all cards as
                // inflated.
                JSONArray arr = new JSONArray(strJson);
                // Days are treated as consecutive. i-1 is used as yesterday for the previous card
                // and i+1 as tomorrow for the next card, so gaps or unsorted days put the wrong
                // neighbours on the cards.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    // Only the day whose "date" text equals currentDate is scanned. If none
                    // matches, the cards are only filled by the last-day block further down.
                    if (obj.getString("date").equals(currentDate)) {
                        JSONArray items = obj.getJSONArray("items");
                        // Every item that qualifies as current writes over all three cards, so the
                        // last qualifying item before the break below decides what is shown.
                        for(int j = 0; j < items.length(); j++) {

                            // Each item needs "time", "title", "img" and "programId". The cards
                            // that show a description also read "description", and any missing key
                            // throws JSONException.
                            final JSONObject item = items.getJSONObject(j);

                            // The first entry of today has no earlier entry in the same list, so
                            // the previous and current cards are filled from the day before it in
                            // the array (arr index i-1). On the first day in the array there is no
                            // day before: those cards are skipped and the scan goes on with the
                            // next item.
                            if(j == 0) {

                                // Both times are read as "HH:mm". Characters 0-1 give the hour and
                                // 3-4 the minute, so "14:05" gives 14 and 5. The item's minute is
                                // cut with currentTimeText.length(), which is 5, so an item time must
                                // have at least five characters. Any characters after the fifth
                                // are ignored.
                                int hour_current = Integer.parseInt(currentTimeText.substring(0, 2));
                                int minute_current = Integer.parseInt(currentTimeText.substring(3, currentTimeText.length()));

                                // getString is called once per substring. For time "7:30" the hour
                                // substring "7:" makes parseInt throw NumberFormatException, so
                                // item times must have two-digit hours.
                                int hour_item = Integer.parseInt(item.getString("time").substring(0, 2));
                                final int minute_item = Integer.parseInt(item.getString("time").substring(3, currentTimeText.length()));

                                // Only hours are compared, so the first item counts as upcoming
                                // only when its hour is later. At 08:50 with a first item at 08:55
                                // this branch is skipped, and because 55 is neither equal to nor
                                // below 50, no card is filled for it either.
                                if(hour_current < hour_item) {

                                    // The day's first item has not started yet, so it goes on the
                                    // next card. The cards before it come from the last items of
                                    // the day before.
                                    time_third_program.setText(item.getString("time"));
                                    title_third_program.setText(item.getString("title"));

                                    // An empty description collapses the card. The info container
                                    // gets WRAP_CONTENT params with a 16dp left margin and
                                    // vertical centring, which replace whatever the layout gave
                                    // it, and the description view is hidden.
                                    if (item.getString("description").length() != 0) {
                                        text_third_program.setText(item.getString("description"));
                                    } else {
                                        LinearLayout.LayoutParams third_layout = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        // dpToPx turns 16dp into pixels, for example 32 at a
                                        // density of 2.0.
                                        third_layout.leftMargin = dpToPx(16);
                                        third_layout.gravity = Gravity.CENTER_VERTICAL;
                                        third_info.setLayoutParams(third_layout);

                                        text_third_program.setVisibility(View.GONE);
                                    }

                                    // "img" holds a path that is appended to the channel host. An
                                    // empty path shows the bundled ether_preview drawable instead
                                    // of loading an image.
                                    if (item.getString("img").length() != 0) {
                                        // Glide loads the image off the main thread and places it
                                        // into the view when it is ready. The request is bound to
                                        // the stored context.
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + item.getString("img"))
                                                .into(icon_third_program);
                                    } else {
                                        icon_third_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    // Copied into final locals so the anonymous listener can
                                    // capture them. The listener keeps these values even if the
                                    // card's text changes later.
                                    final String title_2 = item.getString("title");
                                    final String id_2 = item.getString("programId");

                                    // An empty programId leaves the card without a new listener,
                                    // so any listener set earlier stays in place.
                                    if(id_2.length() != 0) {
                                        track.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_2);
                                                intent.putExtra("id", id_2);
                                                // Android's org.json getString returns the text
                                                // "null" for a JSON null, so this check keeps such
                                                // entries from opening Program_Info. It also blocks
                                                // any id that contains the substring "null".
                                                if (!id_2.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }

                                    if (i == 0) continue;
                                    // Crossing midnight: at 00:30 with today's first item at
                                    // 06:00, yesterday's last item becomes the current card and
                                    // yesterday's second-to-last becomes the previous card.
                                    JSONArray items_2 = arr.getJSONObject(i-1).getJSONArray("items");
                                    // The indexes used below are items_2_j-1 and items_2_j-2. If
                                    // the day before has only one item, index -1 throws
                                    // JSONException and the first card stays as inflated.
                                    int items_2_j = items_2.length();

                                    // Here the current card takes the previous day's last item.
                                    // This branch sets no description for it, because the second
                                    // card has none.
                                    time_second_program.setText(items_2.getJSONObject(items_2_j-1).getString("time"));
                                    title_second_program.setText(items_2.getJSONObject(items_2_j-1).getString("title"));

                                    if (items_2.getJSONObject(items_2_j-1).getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + items_2.getJSONObject(items_2_j-1).getString("img"))
                                                .into(icon_second_program);
                                    } else {
                                        icon_second_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    final String title_3 = items_2.getJSONObject(items_2_j-1).getString("title");
                                    final String id_3 = items_2.getJSONObject(items_2_j-1).getString("programId");

                                    if(id_3.length() != 0) {
                                        second_program.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_3);
                                                intent.putExtra("id", id_3);
                                                if (!id_3.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }

                                    // The previous card uses the second-to-last item of the
                                    // previous day, one step before the item now on the current
                                    // card.
                                    time_first_program.setText(items_2.getJSONObject(items_2_j-2).getString("time"));
                                    title_first_program.setText(items_2.getJSONObject(items_2_j-2).getString("title"));

                                    if (items_2.getJSONObject(items_2_j-2).getString("description").length() != 0) {
                                        text_first_program.setText(items_2.getJSONObject(items_2_j-2).getString("description"));
                                    } else {
                                        LinearLayout.LayoutParams first_layout = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        first_layout.leftMargin = dpToPx(16);
                                        first_layout.gravity = Gravity.CENTER_VERTICAL;
                                        first_info.setLayoutParams(first_layout);

                                        text_first_program.setVisibility(View.GONE);
                                    }

                                    if (items_2.getJSONObject(items_2_j-2).getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + items_2.getJSONObject(items_2_j-2).getString("img"))
                                                .into(icon_first_program);
                                    } else {
                                        icon_first_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    final String title_1 = items_2.getJSONObject(items_2_j-2).getString("title");
                                    final String id_1 = items_2.getJSONObject(items_2_j-2).getString("programId");

                                    if(id_1.length() != 0) {
                                        prog_1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_1);
                                                intent.putExtra("id", id_1);
                                                if (!id_1.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }

                                } else {
                                    // Always true here, because the enclosing else already
                                    // excludes an earlier current hour.
                                    if(hour_current >= hour_item) {
                                        // Only minutes are compared, so at 14:20 an item at 13:20
                                        // or at 14:20 enters this branch. Either way the hour is
                                        // not later than now.
                                        if(minute_current == minute_item) {
                                            // The matched item becomes the current card. Its next
                                            // and previous neighbours are taken from j+1 and the
                                            // day before.
                                            time_second_program.setText(item.getString("time"));
                                            title_second_program.setText(item.getString("title"));

                                            if (item.getString("img").length() != 0) {
                                                Glide
                                                        .with(context)
                                                        .load("https://channel.example" + item.getString("img"))
                                                        .into(icon_second_program);
                                            } else {
                                                icon_second_program.setImageResource(R.drawable.ether_preview);
                                            }

                                            final String title_2 = item.getString("title");
                                            final String id_2 = item.getString("programId");


                                            // The next card is the following item of the same day,
                                            // or the first item of the next day in the array when
                                            // the current one is the day's last.
                                            final JSONObject item_2 = j+1 < items.length() ? items.getJSONObject(j+1)
                                                    : arr.getJSONObject(i+1).getJSONArray("items").getJSONObject(0);

                                            // When today is the last day in the array and this
                                            // item is its last, arr.getJSONObject(i+1) throws
                                            // JSONException. The catch at the end of the method
                                            // takes it, so the next card keeps its earlier content
                                            // and the last-day block is never reached.
                                            time_third_program.setText(item_2.getString("time"));
                                            title_third_program.setText(item_2.getString("title"));

                                            // The same collapse as for the upcoming case applies
                                            // to the next card when its description is empty.
                                            if (item_2.getString("description").length() != 0) {
                                                text_third_program.setText(item_2.getString("description"));
                                            } else {
                                                LinearLayout.LayoutParams third_layout = new LinearLayout.LayoutParams(
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                                );
                                                third_layout.leftMargin = dpToPx(16);
                                                third_layout.gravity = Gravity.CENTER_VERTICAL;
                                                third_info.setLayoutParams(third_layout);

                                                text_third_program.setVisibility(View.GONE);
                                            }

                                            if (item_2.getString("img").length() != 0) {
                                                Glide
                                                        .with(context)
                                                        .load("https://channel.example" + item_2.getString("img"))
                                                        .into(icon_third_program);
                                            } else {
                                                icon_third_program.setImageResource(R.drawable.ether_preview);
                                            }

                                            // The next item's id feeds the track listener set
                                            // below, and the current item's id feeds
                                            // second_program.
                                            final String title_3 = item_2.getString("title");
                                            final String id_3 = item_2.getString("programId");

                                            // Listeners are set only after both items are read, so
                                            // if reading item_2 throws, neither card gets a new
                                            // listener.
                                            if(id_2.length() != 0) {
                                                second_program.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(context, Program_Info.class);
                                                        intent.putExtra("title", title_2);
                                                        intent.putExtra("id", id_2);
                                                        if (!id_2.contains("null")) {
                                                            context.startActivity(intent);
                                                        }
                                                    }
                                                });
                                            }

                                            // track always stands for the next card, whichever
                                            // item fills it.
                                            if(id_3.length() != 0) {
                                                track.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(context, Program_Info.class);
                                                        intent.putExtra("title", title_3);
                                                        intent.putExtra("id", id_3);
                                                        if (!id_3.contains("null")) {
                                                            context.startActivity(intent);
                                                        }
                                                    }
                                                });
                                            }

                                            // The first item of today is current here, so the
                                            // previous card comes from the last item of the day
                                            // before, if the array has one.
                                            if (i == 0) continue;
                                            // Only reached when i > 0. The previous day's list
                                            // gives the item before today's first one.
                                            JSONArray items_2 = arr.getJSONObject(i-1).getJSONArray("items");
                                            int items_2_j = items_2.length();

                                            // The previous card takes the last item of the
                                            // previous day. In the upcoming case it takes the
                                            // second-to-last, because there the last item is shown
                                            // as current.
                                            time_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("time"));
                                            title_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("title"));

                                            if (items_2.getJSONObject(items_2_j-1).getString("description").length() != 0) {
                                                text_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("description"));
                                            } else {
                                                LinearLayout.LayoutParams first_layout = new LinearLayout.LayoutParams(
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                                );
                                                first_layout.leftMargin = dpToPx(16);
                                                first_layout.gravity = Gravity.CENTER_VERTICAL;
                                                first_info.setLayoutParams(first_layout);

                                                text_first_program.setVisibility(View.GONE);
                                            }

                                            if (items_2.getJSONObject(items_2_j-1).getString("img").length() != 0) {
                                                Glide
                                                        .with(context)
                                                        .load("https://channel.example" + items_2.getJSONObject(items_2_j-1).getString("img"))
                                                        .into(icon_first_program);
                                            } else {
                                                icon_first_program.setImageResource(R.drawable.ether_preview);
                                            }

                                            // Captured for the prog_1 listener. A JSON null here
                                            // gives "null", which the click check then blocks.
                                            final String title_1 = items_2.getJSONObject(items_2_j-1).getString("title");
                                            final String id_1 = items_2.getJSONObject(items_2_j-1).getString("programId");

                                            if(id_1.length() != 0) {
                                                prog_1.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(context, Program_Info.class);
                                                        intent.putExtra("title", title_1);
                                                        intent.putExtra("id", id_1);
                                                        if (!id_1.contains("null")) {
                                                            context.startActivity(intent);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    // This is a separate check from the equal-minute case above,
                                    // so at most one of the two fills the cards for a given item.
                                    // An earlier hour, or an earlier minute of this hour, also
                                    // makes this item the current card.
                                    if(minute_item != minute_current && (hour_item < hour_current || minute_item < minute_current)) {
                                        // Worked example at 14:20: item 13:45 passes (45 is not 20
                                        // and 13 < 14), item 14:05 passes (5 is not 20 and 5 <
                                        // 20), item 14:35 fails (14 is not below 14 and 35 is not
                                        // below 20).
                                        time_second_program.setText(item.getString("time"));
                                        title_second_program.setText(item.getString("title"));

                                        if (item.getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + item.getString("img"))
                                                    .into(icon_second_program);
                                        } else {
                                            icon_second_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_2 = item.getString("title");
                                        final String id_2 = item.getString("programId");


                                        // With items at 14:05 and 14:35 at 14:20, the 14:05 item
                                        // is current here and 14:35 is read from j+1 for the next
                                        // card.
                                        final JSONObject item_2 = j+1 < items.length() ? items.getJSONObject(j+1)
                                                : arr.getJSONObject(i+1).getJSONArray("items").getJSONObject(0);

                                        // The next card's time and title are set before its
                                        // description and icon, so a missing "description" key
                                        // throws after the texts were already changed.
                                        time_third_program.setText(item_2.getString("time"));
                                        title_third_program.setText(item_2.getString("title"));

                                        if (item_2.getString("description").length() != 0) {
                                            text_third_program.setText(item_2.getString("description"));
                                        } else {
                                            LinearLayout.LayoutParams third_layout = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                            );
                                            third_layout.leftMargin = dpToPx(16);
                                            third_layout.gravity = Gravity.CENTER_VERTICAL;
                                            third_info.setLayoutParams(third_layout);

                                            text_third_program.setVisibility(View.GONE);
                                        }

                                        if (item_2.getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + item_2.getString("img"))
                                                    .into(icon_third_program);
                                        } else {
                                            icon_third_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_3 = item_2.getString("title");
                                        final String id_3 = item_2.getString("programId");

                                        // A current item with an empty id keeps whatever listener
                                        // second_program had from an earlier qualifying item.
                                        if(id_2.length() != 0) {
                                            second_program.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_2);
                                                    intent.putExtra("id", id_2);
                                                    if (!id_2.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }

                                        if(id_3.length() != 0) {
                                            track.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_3);
                                                    intent.putExtra("id", id_3);
                                                    if (!id_3.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }

                                        // On the first day of the array the previous card cannot
                                        // be filled from day i-1. The continue moves the scan on
                                        // to item j+1, and the previous card stays as it was.
                                        if (i == 0) continue;
                                        JSONArray items_2 = arr.getJSONObject(i-1).getJSONArray("items");
                                        int items_2_j = items_2.length();

                                        // Same source as in the equal-minute branch, the previous
                                        // day's last item.
                                        time_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("time"));
                                        title_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("title"));

                                        if (items_2.getJSONObject(items_2_j-1).getString("description").length() != 0) {
                                            text_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("description"));
                                        } else {
                                            LinearLayout.LayoutParams first_layout = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                            );
                                            first_layout.leftMargin = dpToPx(16);
                                            first_layout.gravity = Gravity.CENTER_VERTICAL;
                                            first_info.setLayoutParams(first_layout);

                                            text_first_program.setVisibility(View.GONE);
                                        }

                                        if (items_2.getJSONObject(items_2_j-1).getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + items_2.getJSONObject(items_2_j-1).getString("img"))
                                                    .into(icon_first_program);
                                        } else {
                                            icon_first_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_1 = items_2.getJSONObject(items_2_j-1).getString("title");
                                        final String id_1 = items_2.getJSONObject(items_2_j-1).getString("programId");

                                        // Written last, so an exception anywhere above leaves
                                        // prog_1's old listener untouched.
                                        if(id_1.length() != 0) {
                                            prog_1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_1);
                                                    intent.putExtra("id", id_1);
                                                    if (!id_1.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            } else {


                                // Each later item re-parses the current time. Every item's "time"
                                // must again have the fixed two-digit hour and minute shape.
                                int hour_current = Integer.parseInt(currentTimeText.substring(0, 2));
                                int minute_current = Integer.parseInt(currentTimeText.substring(3, currentTimeText.length()));

                                int hour_item = Integer.parseInt(item.getString("time").substring(0, 2));
                                int minute_item = Integer.parseInt(item.getString("time").substring(3, currentTimeText.length()));

                                // Items are taken to be in time order, so the first item with a
                                // later hour ends today's scan. At 14:20 with items 13:00, 14:00,
                                // 14:30 and 15:00, the 14:00 item is the last to qualify and 15:00
                                // triggers the break. The 14:30 item is skipped without breaking,
                                // because its hour is not later.
                                if(hour_current < hour_item) {
                                    break;
                                } else {
                                    // At this point the hour is not later than now. Equal minutes
                                    // are enough to make this item current, whatever its hour.
                                    if(minute_current == minute_item) {
                                        time_second_program.setText(item.getString("time"));
                                        title_second_program.setText(item.getString("title"));

                                        if (item.getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + item.getString("img"))
                                                    .into(icon_second_program);
                                        } else {
                                            icon_second_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_2 = item.getString("title");
                                        final String id_2 = item.getString("programId");


                                        // The next-item rule is the same as for j == 0. The wrap
                                        // to the next day happens only when j is the day's last
                                        // index.
                                        final JSONObject item_2 = j+1 < items.length() ? items.getJSONObject(j+1)
                                                : arr.getJSONObject(i+1).getJSONArray("items").getJSONObject(0);

                                        time_third_program.setText(item_2.getString("time"));
                                        title_third_program.setText(item_2.getString("title"));

                                        if (item_2.getString("description").length() != 0) {
                                            text_third_program.setText(item_2.getString("description"));
                                        } else {
                                            LinearLayout.LayoutParams third_layout = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                            );
                                            third_layout.leftMargin = dpToPx(16);
                                            third_layout.gravity = Gravity.CENTER_VERTICAL;
                                            third_info.setLayoutParams(third_layout);

                                            text_third_program.setVisibility(View.GONE);
                                        }

                                        if (item_2.getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + item_2.getString("img"))
                                                    .into(icon_third_program);
                                        } else {
                                            icon_third_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_3 = item_2.getString("title");
                                        final String id_3 = item_2.getString("programId");

                                        if(id_2.length() != 0) {
                                            second_program.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_2);
                                                    intent.putExtra("id", id_2);
                                                    if (!id_2.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }

                                        if(id_3.length() != 0) {
                                            track.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_3);
                                                    intent.putExtra("id", id_3);
                                                    if (!id_3.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }

                                        // Since j > 0, the previous card always comes from the
                                        // same day, with no lookup of the day before.
                                        final JSONObject item_1 = items.getJSONObject(j-1);

                                        // The previous card gets its time and title first, then
                                        // its description or collapsed layout, then its icon.
                                        time_first_program.setText(item_1.getString("time"));
                                        title_first_program.setText(item_1.getString("title"));

                                        if (item_1.getString("description").length() != 0) {
                                            text_first_program.setText(item_1.getString("description"));
                                        } else {
                                            LinearLayout.LayoutParams first_layout = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                            );
                                            first_layout.leftMargin = dpToPx(16);
                                            first_layout.gravity = Gravity.CENTER_VERTICAL;
                                            first_info.setLayoutParams(first_layout);

                                            text_first_program.setVisibility(View.GONE);
                                        }

                                        if (item_1.getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + item_1.getString("img"))
                                                    .into(icon_first_program);
                                        } else {
                                            icon_first_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_1 = item_1.getString("title");
                                        final String id_1 = item_1.getString("programId");

                                        // The previous card's listener follows the same empty-id
                                        // and "null" rules as the other two cards.
                                        if(id_1.length() != 0) {
                                            prog_1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_1);
                                                    intent.putExtra("id", id_1);
                                                    if (!id_1.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }

                                // This runs after the equal-minute check and excludes it. An item
                                // begun in an earlier hour, or an earlier minute of this hour, also
                                // becomes current, with j-1 and j+1 as neighbours.
                                if(minute_item != minute_current && (hour_item < hour_current || minute_item < minute_current)) {
                                    // Overwrites the current card set by any earlier item. In the
                                    // 14:20 example, 13:00 fills it first and 14:00 replaces it.
                                    time_second_program.setText(item.getString("time"));
                                    title_second_program.setText(item.getString("title"));

                                    if (item.getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + item.getString("img"))
                                                .into(icon_second_program);
                                    } else {
                                        icon_second_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    final String title_2 = item.getString("title");
                                    final String id_2 = item.getString("programId");


                                    // With 14:00 current at 14:20, j+1 is 14:30, so the next card
                                    // shows 14:30.
                                    final JSONObject item_2 = j+1 < items.length() ? items.getJSONObject(j+1)
                                            : arr.getJSONObject(i+1).getJSONArray("items").getJSONObject(0);

                                    time_third_program.setText(item_2.getString("time"));
                                    title_third_program.setText(item_2.getString("title"));

                                    if (item_2.getString("description").length() != 0) {
                                        text_third_program.setText(item_2.getString("description"));
                                    } else {
                                        LinearLayout.LayoutParams third_layout = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        third_layout.leftMargin = dpToPx(16);
                                        third_layout.gravity = Gravity.CENTER_VERTICAL;
                                        third_info.setLayoutParams(third_layout);

                                        text_third_program.setVisibility(View.GONE);
                                    }

                                    if (item_2.getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + item_2.getString("img"))
                                                .into(icon_third_program);
                                    } else {
                                        icon_third_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    final String title_3 = item_2.getString("title");
                                    final String id_3 = item_2.getString("programId");

                                    if(id_2.length() != 0) {
                                        second_program.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_2);
                                                intent.putExtra("id", id_2);
                                                if (!id_2.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }

                                    if(id_3.length() != 0) {
                                        track.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_3);
                                                intent.putExtra("id", id_3);
                                                if (!id_3.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }

                                    // For the 14:00 item in that example, j-1 is 13:00, which
                                    // becomes the previous card.
                                    final JSONObject item_1 = items.getJSONObject(j-1);

                                    time_first_program.setText(item_1.getString("time"));
                                    title_first_program.setText(item_1.getString("title"));

                                    if (item_1.getString("description").length() != 0) {
                                        text_first_program.setText(item_1.getString("description"));
                                    } else {
                                        LinearLayout.LayoutParams first_layout = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        first_layout.leftMargin = dpToPx(16);
                                        first_layout.gravity = Gravity.CENTER_VERTICAL;
                                        first_info.setLayoutParams(first_layout);

                                        text_first_program.setVisibility(View.GONE);
                                    }

                                    if (item_1.getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + item_1.getString("img"))
                                                .into(icon_first_program);
                                    } else {
                                        icon_first_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    final String title_1 = item_1.getString("title");
                                    final String id_1 = item_1.getString("programId");

                                    // Set last in the block, so prog_1 reflects the most recent
                                    // qualifying item only when its id is non-empty.
                                    if(id_1.length() != 0) {
                                        prog_1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_1);
                                                intent.putExtra("id", id_1);
                                                if (!id_1.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }

                    // Fallback: nothing filled yet, use the schedule of the last day in the list
                    if(i == arr.length()-1) {
                        // The check uses the first card's title text. It runs once, when the outer
                        // loop reaches the last day, and that day's own "date" is never compared
                        // with today's date.
                        if(title_first_program.getText().length() == 0) {

                        // Scans the last day's items with the same time rules as above, whichever
                        // date that day carries.
                        JSONArray items = obj.getJSONArray("items");
                        // As in the main scan, every qualifying item overwrites the cards until an
                        // item with a later hour breaks out.
                        for(int j = 0; j < items.length(); j++) {

                            final JSONObject item = items.getJSONObject(j);

                            // Writes one fixed error-level log line per scanned item. It has no
                            // effect on the cards.
                            Log.e("This", "123");

                            // The j == 0 rules match the main scan, but on this day there is no
                            // day after to wrap to, and there is no guard for a day before.
                            if(j == 0) {

                                int hour_current = Integer.parseInt(currentTimeText.substring(0, 2));
                                int minute_current = Integer.parseInt(currentTimeText.substring(3, currentTimeText.length()));

                                int hour_item = Integer.parseInt(item.getString("time").substring(0, 2));
                                final int minute_item = Integer.parseInt(item.getString("time").substring(3, currentTimeText.length()));

                                // The upcoming case again compares hours only, as in the main
                                // scan.
                                if(hour_current < hour_item) {

                                    time_third_program.setText(item.getString("time"));
                                    title_third_program.setText(item.getString("title"));

                                    if (item.getString("description").length() != 0) {
                                        text_third_program.setText(item.getString("description"));
                                    } else {
                                        LinearLayout.LayoutParams third_layout = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        third_layout.leftMargin = dpToPx(16);
                                        third_layout.gravity = Gravity.CENTER_VERTICAL;
                                        third_info.setLayoutParams(third_layout);

                                        text_third_program.setVisibility(View.GONE);
                                    }

                                    if (item.getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + item.getString("img"))
                                                .into(icon_third_program);
                                    } else {
                                        icon_third_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    // The upcoming first item fills the next card and its track
                                    // listener, just as in the main scan.
                                    final String title_2 = item.getString("title");
                                    final String id_2 = item.getString("programId");

                                    if(id_2.length() != 0) {
                                        track.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_2);
                                                intent.putExtra("id", id_2);
                                                if (!id_2.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }

                                    // There is no i == 0 check here. When the array holds a single
                                    // day, i-1 is -1, getJSONObject throws JSONException and the
                                    // catch ends the method with the next card already filled.
                                    JSONArray items_2 = arr.getJSONObject(i-1).getJSONArray("items");
                                    int items_2_j = items_2.length();

                                    // The current card gets the previous day's last item and the
                                    // previous card its second-to-last, the same layout as the
                                    // upcoming case in the main scan.
                                    time_second_program.setText(items_2.getJSONObject(items_2_j-1).getString("time"));
                                    title_second_program.setText(items_2.getJSONObject(items_2_j-1).getString("title"));

                                    if (items_2.getJSONObject(items_2_j-1).getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + items_2.getJSONObject(items_2_j-1).getString("img"))
                                                .into(icon_second_program);
                                    } else {
                                        icon_second_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    final String title_3 = items_2.getJSONObject(items_2_j-1).getString("title");
                                    final String id_3 = items_2.getJSONObject(items_2_j-1).getString("programId");

                                    if(id_3.length() != 0) {
                                        second_program.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_3);
                                                intent.putExtra("id", id_3);
                                                if (!id_3.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }

                                    // Index items_2_j-2 needs at least two items on the previous
                                    // day, or JSONException ends the method.
                                    time_first_program.setText(items_2.getJSONObject(items_2_j-2).getString("time"));
                                    title_first_program.setText(items_2.getJSONObject(items_2_j-2).getString("title"));

                                    if (items_2.getJSONObject(items_2_j-2).getString("description").length() != 0) {
                                        text_first_program.setText(items_2.getJSONObject(items_2_j-2).getString("description"));
                                    } else {
                                        LinearLayout.LayoutParams first_layout = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        first_layout.leftMargin = dpToPx(16);
                                        first_layout.gravity = Gravity.CENTER_VERTICAL;
                                        first_info.setLayoutParams(first_layout);

                                        text_first_program.setVisibility(View.GONE);
                                    }

                                    if (items_2.getJSONObject(items_2_j-2).getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + items_2.getJSONObject(items_2_j-2).getString("img"))
                                                .into(icon_first_program);
                                    } else {
                                        icon_first_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    final String title_1 = items_2.getJSONObject(items_2_j-2).getString("title");
                                    final String id_1 = items_2.getJSONObject(items_2_j-2).getString("programId");

                                    if(id_1.length() != 0) {
                                        prog_1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_1);
                                                intent.putExtra("id", id_1);
                                                if (!id_1.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }

                                } else {
                                    // Always true in this else, as in the main scan.
                                    if(hour_current >= hour_item) {
                                        // Equal minutes ignore the hour, so at 14:20 an item at
                                        // 13:20 also becomes current here.
                                        if(minute_current == minute_item) {
                                            time_second_program.setText(item.getString("time"));
                                            title_second_program.setText(item.getString("title"));

                                            if (item.getString("img").length() != 0) {
                                                Glide
                                                        .with(context)
                                                        .load("https://channel.example" + item.getString("img"))
                                                        .into(icon_second_program);
                                            } else {
                                                icon_second_program.setImageResource(R.drawable.ether_preview);
                                            }

                                            final String title_2 = item.getString("title");
                                            final String id_2 = item.getString("programId");


                                            // The next card comes from j+1 of the same day only.
                                            // When the current item is the day's last, index j+1
                                            // is out of range and JSONException ends the method
                                            // after the current card was set.
                                            final JSONObject item_2 = items.getJSONObject(j+1);

                                            time_third_program.setText(item_2.getString("time"));
                                            title_third_program.setText(item_2.getString("title"));

                                            if (item_2.getString("description").length() != 0) {
                                                text_third_program.setText(item_2.getString("description"));
                                            } else {
                                                LinearLayout.LayoutParams third_layout = new LinearLayout.LayoutParams(
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                                );
                                                third_layout.leftMargin = dpToPx(16);
                                                third_layout.gravity = Gravity.CENTER_VERTICAL;
                                                third_info.setLayoutParams(third_layout);

                                                text_third_program.setVisibility(View.GONE);
                                            }

                                            if (item_2.getString("img").length() != 0) {
                                                Glide
                                                        .with(context)
                                                        .load("https://channel.example" + item_2.getString("img"))
                                                        .into(icon_third_program);
                                            } else {
                                                icon_third_program.setImageResource(R.drawable.ether_preview);
                                            }

                                            final String title_3 = item_2.getString("title");
                                            final String id_3 = item_2.getString("programId");

                                            if(id_2.length() != 0) {
                                                second_program.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(context, Program_Info.class);
                                                        intent.putExtra("title", title_2);
                                                        intent.putExtra("id", id_2);
                                                        if (!id_2.contains("null")) {
                                                            context.startActivity(intent);
                                                        }
                                                    }
                                                });
                                            }

                                            if(id_3.length() != 0) {
                                                track.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(context, Program_Info.class);
                                                        intent.putExtra("title", title_3);
                                                        intent.putExtra("id", id_3);
                                                        if (!id_3.contains("null")) {
                                                            context.startActivity(intent);
                                                        }
                                                    }
                                                });
                                            }

                                            // Again has no first-day guard. A single-day array
                                            // throws here, after the current and next cards were
                                            // filled.
                                            JSONArray items_2 = arr.getJSONObject(i-1).getJSONArray("items");
                                            int items_2_j = items_2.length();

                                            time_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("time"));
                                            title_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("title"));

                                            if (items_2.getJSONObject(items_2_j-1).getString("description").length() != 0) {
                                                text_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("description"));
                                            } else {
                                                LinearLayout.LayoutParams first_layout = new LinearLayout.LayoutParams(
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                                );
                                                first_layout.leftMargin = dpToPx(16);
                                                first_layout.gravity = Gravity.CENTER_VERTICAL;
                                                first_info.setLayoutParams(first_layout);

                                                text_first_program.setVisibility(View.GONE);
                                            }

                                            if (items_2.getJSONObject(items_2_j-1).getString("img").length() != 0) {
                                                Glide
                                                        .with(context)
                                                        .load("https://channel.example" + items_2.getJSONObject(items_2_j-1).getString("img"))
                                                        .into(icon_first_program);
                                            } else {
                                                icon_first_program.setImageResource(R.drawable.ether_preview);
                                            }

                                            final String title_1 = items_2.getJSONObject(items_2_j-1).getString("title");
                                            final String id_1 = items_2.getJSONObject(items_2_j-1).getString("programId");

                                            if(id_1.length() != 0) {
                                                prog_1.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(context, Program_Info.class);
                                                        intent.putExtra("title", title_1);
                                                        intent.putExtra("id", id_1);
                                                        if (!id_1.contains("null")) {
                                                            context.startActivity(intent);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    // This is the same mutually exclusive condition as in the main
                                    // scan. It catches items that started at an earlier hour or at
                                    // an earlier minute of this hour.
                                    if(minute_item != minute_current && (hour_item < hour_current || minute_item < minute_current)) {
                                        time_second_program.setText(item.getString("time"));
                                        title_second_program.setText(item.getString("title"));

                                        if (item.getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + item.getString("img"))
                                                    .into(icon_second_program);
                                        } else {
                                            icon_second_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_2 = item.getString("title");
                                        final String id_2 = item.getString("programId");


                                        // On the last day there is no next day to wrap to, so a
                                        // current item at the day's end throws here.
                                        final JSONObject item_2 = items.getJSONObject(j+1);

                                        time_third_program.setText(item_2.getString("time"));
                                        title_third_program.setText(item_2.getString("title"));

                                        if (item_2.getString("description").length() != 0) {
                                            text_third_program.setText(item_2.getString("description"));
                                        } else {
                                            LinearLayout.LayoutParams third_layout = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                            );
                                            third_layout.leftMargin = dpToPx(16);
                                            third_layout.gravity = Gravity.CENTER_VERTICAL;
                                            third_info.setLayoutParams(third_layout);

                                            text_third_program.setVisibility(View.GONE);
                                        }

                                        if (item_2.getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + item_2.getString("img"))
                                                    .into(icon_third_program);
                                        } else {
                                            icon_third_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_3 = item_2.getString("title");
                                        final String id_3 = item_2.getString("programId");

                                        if(id_2.length() != 0) {
                                            second_program.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_2);
                                                    intent.putExtra("id", id_2);
                                                    if (!id_2.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }

                                        if(id_3.length() != 0) {
                                            track.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_3);
                                                    intent.putExtra("id", id_3);
                                                    if (!id_3.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }

                                        // The previous card for j == 0 comes from the day before
                                        // the last, with the same single-day limit as above.
                                        JSONArray items_2 = arr.getJSONObject(i-1).getJSONArray("items");
                                        int items_2_j = items_2.length();

                                        time_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("time"));
                                        title_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("title"));

                                        if (items_2.getJSONObject(items_2_j-1).getString("description").length() != 0) {
                                            text_first_program.setText(items_2.getJSONObject(items_2_j-1).getString("description"));
                                        } else {
                                            LinearLayout.LayoutParams first_layout = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                            );
                                            first_layout.leftMargin = dpToPx(16);
                                            first_layout.gravity = Gravity.CENTER_VERTICAL;
                                            first_info.setLayoutParams(first_layout);

                                            text_first_program.setVisibility(View.GONE);
                                        }

                                        if (items_2.getJSONObject(items_2_j-1).getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + items_2.getJSONObject(items_2_j-1).getString("img"))
                                                    .into(icon_first_program);
                                        } else {
                                            icon_first_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_1 = items_2.getJSONObject(items_2_j-1).getString("title");
                                        final String id_1 = items_2.getJSONObject(items_2_j-1).getString("programId");

                                        if(id_1.length() != 0) {
                                            prog_1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_1);
                                                    intent.putExtra("id", id_1);
                                                    if (!id_1.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            } else {


                                // For j > 0 the rules repeat the main scan, with the same parsing
                                // shape required for "time".
                                int hour_current = Integer.parseInt(currentTimeText.substring(0, 2));
                                int minute_current = Integer.parseInt(currentTimeText.substring(3, currentTimeText.length()));

                                int hour_item = Integer.parseInt(item.getString("time").substring(0, 2));
                                int minute_item = Integer.parseInt(item.getString("time").substring(3, currentTimeText.length()));

                                // An item with a later hour ends the fallback scan, and the cards
                                // keep what the last qualifying item wrote.
                                if(hour_current < hour_item) {
                                    // break leaves only the item loop. The outer loop then ends
                                    // too, because this is the last day.
                                    break;
                                } else {
                                    if(minute_current == minute_item) {
                                        time_second_program.setText(item.getString("time"));
                                        title_second_program.setText(item.getString("title"));

                                        if (item.getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + item.getString("img"))
                                                    .into(icon_second_program);
                                        } else {
                                            icon_second_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_2 = item.getString("title");
                                        final String id_2 = item.getString("programId");


                                        // Same same-day-only next item as above. A current last
                                        // item of the day throws JSONException.
                                        final JSONObject item_2 = items.getJSONObject(j+1);

                                        time_third_program.setText(item_2.getString("time"));
                                        title_third_program.setText(item_2.getString("title"));

                                        if (item_2.getString("description").length() != 0) {
                                            text_third_program.setText(item_2.getString("description"));
                                        } else {
                                            LinearLayout.LayoutParams third_layout = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                            );
                                            third_layout.leftMargin = dpToPx(16);
                                            third_layout.gravity = Gravity.CENTER_VERTICAL;
                                            third_info.setLayoutParams(third_layout);

                                            text_third_program.setVisibility(View.GONE);
                                        }

                                        if (item_2.getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + item_2.getString("img"))
                                                    .into(icon_third_program);
                                        } else {
                                            icon_third_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_3 = item_2.getString("title");
                                        final String id_3 = item_2.getString("programId");

                                        if(id_2.length() != 0) {
                                            second_program.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_2);
                                                    intent.putExtra("id", id_2);
                                                    if (!id_2.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }

                                        if(id_3.length() != 0) {
                                            track.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_3);
                                                    intent.putExtra("id", id_3);
                                                    if (!id_3.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }

                                        // Since j > 0, j-1 is in range, and the previous card
                                        // comes from the same day.
                                        final JSONObject item_1 = items.getJSONObject(j-1);

                                        time_first_program.setText(item_1.getString("time"));
                                        title_first_program.setText(item_1.getString("title"));

                                        if (item_1.getString("description").length() != 0) {
                                            text_first_program.setText(item_1.getString("description"));
                                        } else {
                                            LinearLayout.LayoutParams first_layout = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                            );
                                            first_layout.leftMargin = dpToPx(16);
                                            first_layout.gravity = Gravity.CENTER_VERTICAL;
                                            first_info.setLayoutParams(first_layout);

                                            text_first_program.setVisibility(View.GONE);
                                        }

                                        if (item_1.getString("img").length() != 0) {
                                            Glide
                                                    .with(context)
                                                    .load("https://channel.example" + item_1.getString("img"))
                                                    .into(icon_first_program);
                                        } else {
                                            icon_first_program.setImageResource(R.drawable.ether_preview);
                                        }

                                        final String title_1 = item_1.getString("title");
                                        final String id_1 = item_1.getString("programId");

                                        if(id_1.length() != 0) {
                                            prog_1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, Program_Info.class);
                                                    intent.putExtra("title", title_1);
                                                    intent.putExtra("id", id_1);
                                                    if (!id_1.contains("null")) {
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }

                                // Same condition as the other three copies. Exactly one of the
                                // equal-minute and earlier-time checks can pass for an item.
                                if(minute_item != minute_current && (hour_item < hour_current || minute_item < minute_current)) {
                                    time_second_program.setText(item.getString("time"));
                                    title_second_program.setText(item.getString("title"));

                                    if (item.getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + item.getString("img"))
                                                .into(icon_second_program);
                                    } else {
                                        icon_second_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    final String title_2 = item.getString("title");
                                    final String id_2 = item.getString("programId");


                                    // Reading j+1 before any next-card text changes means the next
                                    // card keeps its old content when this throws.
                                    final JSONObject item_2 = items.getJSONObject(j+1);

                                    time_third_program.setText(item_2.getString("time"));
                                    title_third_program.setText(item_2.getString("title"));

                                    if (item_2.getString("description").length() != 0) {
                                        text_third_program.setText(item_2.getString("description"));
                                    } else {
                                        LinearLayout.LayoutParams third_layout = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        third_layout.leftMargin = dpToPx(16);
                                        third_layout.gravity = Gravity.CENTER_VERTICAL;
                                        third_info.setLayoutParams(third_layout);

                                        text_third_program.setVisibility(View.GONE);
                                    }

                                    if (item_2.getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + item_2.getString("img"))
                                                .into(icon_third_program);
                                    } else {
                                        icon_third_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    final String title_3 = item_2.getString("title");
                                    final String id_3 = item_2.getString("programId");

                                    if(id_2.length() != 0) {
                                        second_program.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_2);
                                                intent.putExtra("id", id_2);
                                                if (!id_2.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }

                                    if(id_3.length() != 0) {
                                        track.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_3);
                                                intent.putExtra("id", id_3);
                                                if (!id_3.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }

                                    // The previous card takes item j-1 of the last day.
                                    final JSONObject item_1 = items.getJSONObject(j-1);

                                    time_first_program.setText(item_1.getString("time"));
                                    title_first_program.setText(item_1.getString("title"));

                                    if (item_1.getString("description").length() != 0) {
                                        text_first_program.setText(item_1.getString("description"));
                                    } else {
                                        LinearLayout.LayoutParams first_layout = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        first_layout.leftMargin = dpToPx(16);
                                        first_layout.gravity = Gravity.CENTER_VERTICAL;
                                        first_info.setLayoutParams(first_layout);

                                        text_first_program.setVisibility(View.GONE);
                                    }

                                    if (item_1.getString("img").length() != 0) {
                                        Glide
                                                .with(context)
                                                .load("https://channel.example" + item_1.getString("img"))
                                                .into(icon_first_program);
                                    } else {
                                        icon_first_program.setImageResource(R.drawable.ether_preview);
                                    }

                                    final String title_1 = item_1.getString("title");
                                    final String id_1 = item_1.getString("programId");

                                    if(id_1.length() != 0) {
                                        prog_1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, Program_Info.class);
                                                intent.putExtra("title", title_1);
                                                intent.putExtra("id", id_1);
                                                if (!id_1.contains("null")) {
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        }
                    }
                }
            }


            catch (JSONException e) {
                // Only JSONException is caught, from unparseable text, a missing key or an
                // out-of-range index. Cards written before the throw keep their new values, the
                // rest keep their old ones.
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the program catalogue, a JSON array of objects with "title", "id" and an optional
     * "img", and shows it in list_programms. It is the only task that sets the process-wide
     * Authenticator.
     */
    class LoadPrograms extends AsyncTask<String, Integer, String> {
        /**
         * Stays empty unless the server answers 200, as in LoadTVProgram.
         */
        String resultJson = "";

        @Override
        protected String doInBackground(String... params) {

            URL url = null;
            // The authenticator is installed again on every run, each time replacing whatever
            // default the process had.
            try {
                // Authenticator.setDefault replaces the default for the whole process. It answers
                // the credential challenges of the channel's host alone.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (!"channel.example".equals(getRequestingHost())) return null;
                        return new PasswordAuthentication("USERNAME", "PASSWORD".toCharArray());
                    }
                });
                // Asks for the whole catalogue in one request, and the count of entries later sets
                // the list height.
                url = new URL("https://channel.example/api/programs.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                // Without caching, each inflation of the fragment fetches the catalogue again.
                connection.setUseCaches(false);
                //Send request
                connection.connect();

                // Reading the response code sends the request. Any credential challenge from the
                // host is answered by the authenticator set above before the final status is
                // known.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //Reading response
                    StringBuffer jsonString = new StringBuffer();

                    InputStream is = connection.getInputStream();
                    // Decoded with the platform default charset, UTF-8 on Android, and joined
                    // without line terminators.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = br.readLine()) != null) {
                        jsonString.append(line);
                    }
                    resultJson = jsonString.toString();
                } else {
                    // The error body is read to its end but not kept, so the result stays "".
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getErrorStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine + "\n");
                    }
                }
                // Releases the connection and the readers on its streams.
                connection.disconnect();
            } catch (Exception e1) {
                // Any failure is printed and leaves resultJson empty, which makes onPostExecute's
                // parse throw and skip the adapter.
                e1.printStackTrace();
            }
            return resultJson;
        }


        @Override
        protected void onPostExecute(String strJson) {

            // The three lists are built new on every run and replace the fields, index-aligned.
            title_programs = new ArrayList<>();
            // Because the fields are replaced before parsing, a failed parse still leaves them
            // holding empty lists.
            id_programs = new ArrayList<>();
            img_programs = new ArrayList<>();

            try {
                // An empty or malformed string throws JSONException here, so the list keeps
                // whatever adapter it had.
                JSONArray arr = new JSONArray(strJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    // "title" and "id" are required. A missing one throws JSONException, which
                    // abandons the whole list, and no adapter is set.
                    title_programs.add(obj.getString("title"));
                    // getString returns a numeric id as its text, so the adapter always receives
                    // strings.
                    id_programs.add(obj.getString("id"));

                    // "img" is optional. An entry without it gets an empty path, so img_programs
                    // stays aligned with title_programs and id_programs.
                    try {
                        img_programs.add(obj.getString("img"));
                    } catch (Exception ignored) {
                        // An empty string marks an entry without an image while keeping the three
                        // lists the same length.
                        img_programs.add("");
                    }
                }

                ListView list_programms = view.findViewById(R.id.list_programms);
                // The adapter gets the stored context and the three aligned lists. It is built
                // only after every entry parsed.
                list_programms.setAdapter(new List_Programs_Adapter(context, title_programs, id_programs, img_programs));
                ViewGroup.LayoutParams list_params = list_programms.getLayoutParams();
                // Each entry reserves 232dp. At a density of 2.0 that is 464 pixels, so five
                // entries make the list 2320 pixels tall.
                list_params.height = dpToPx(232) * title_programs.size();
                // Applying the params makes the ListView lay out again at the new height.
                list_programms.setLayoutParams(list_params);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts dp to whole pixels. The product is cut toward zero, not rounded, so 16dp at a
     * density of 1.33125 gives 21.3, which becomes 21.
     */
    private int dpToPx(int dp) {
        // Uses the system resources' display metrics, which do not depend on this fragment's
        // context, so it works even before a context is attached.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
