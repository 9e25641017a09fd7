/*
 * Shows the results of a finished vote. It fetches the vote's JSON by id, fills in the header
 * image and text, then builds parallel per-item lists and shows the items in a grid sorted by
 * percentage. Control passes from onCreate to LoadInfoPrograms, which fetches in the background
 * and parses on the UI thread. RefreshGrid then sorts the items and installs Debats_Grid_Adapter,
 * and a card tap runs VideoPlay to show the item's video embed in a WebView overlay. The shared
 * state is the parallel lists, sort_mass and id_selected_debats: that field starts as an item id
 * used for highlighting, and a tap turns it into a list index. Back or a tap on the overlay blanks
 * the WebView and brings the grid back.
 */
package ru.zaltalia.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcminarro.roundkornerlayout.RoundKornerLinearLayout;
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Old_Debats extends AppCompatActivity {

    public boolean debat_active = true;
    private String old_deb_id_;
    /**
     * Activity context, used for preferences, Glide, animations and the adapter.
     */
    private Context context = this;
    /**
     * img, title_track, id_track, video_track and voteCount_track are parallel: index i in each
     * describes the same vote item, filled in vote-item order by LoadInfoPrograms.onPostExecute.
     */
    private ArrayList<String> img;
    private ArrayList<String> title_track;
    private ArrayList<String> id_track;
    private ArrayList<String> video_track;
    private ArrayList<String> voteCount_track;
    /**
     * Set from the intent and preferences as an item id to highlight, then overwritten by a card
     * tap with a list index into code_track.
     */
    private int id_selected_debats = -1;
    private String id;
    /**
     * Embed markup per item, at the same indexes as the lists above, read by VideoPlay.
     */
    private ArrayList<String> code_track;
    /**
     * Item ids as strings in grid order, highest percentage first; position p of the grid shows
     * sort_mass[p].
     */
    private String[] sort_mass;
    /**
     * One row per item, built and sorted by RefreshGrid.
     */
    private int[][] track_sort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old__debats);
        LinearLayout back = findViewById(R.id.back); back.setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) {finish(); } });
        Intent intent = getIntent();
        // Both old_deb_id_ and id hold the same vote id: old_deb_id_ builds the request URL, id is
        // matched against stored preferences.
        old_deb_id_ = intent.getStringExtra("old_deb_id_");
        id = old_deb_id_;
        // The extra must be an integer string, otherwise parseInt throws and onCreate fails.
        id_selected_debats =  Integer.parseInt(intent.getStringExtra("old_deb_id_select"));
        // All data loading starts here; the grid appears only after this task's onPostExecute
        // starts RefreshGrid.
        new LoadInfoPrograms().execute();
    }

    /**
     * Reads a JSON string array stored under key and decodes it with Gson; when the key is absent
     * the JSON is null and the result is null, so callers must tolerate that.
     */
    public ArrayList<String> getArrayList(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = prefs.getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Uses system display density, e.g. 16 dp at density 2.0 gives 32 px; the fraction is
     * truncated by the int cast.
     */
    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {

        // While the video overlay is open, back closes it instead of the activity; loading
        // about:blank unloads the embed so its playback ends.
        RelativeLayout web_rel = findViewById(R.id.web_rel);
        if(web_rel.getVisibility() == View.VISIBLE) {
            WebView webView = findViewById(R.id.video_track);
            webView.loadUrl("about:blank");
            web_rel.setVisibility(View.GONE);
            findViewById(R.id.grid_debats).setVisibility(View.VISIBLE);

        }else{
            finish();
        }

    }


    /**
     * Binds one square card per item; grid position is a rank in sort_mass, which is mapped back
     * to a list index before any list is read.
     */
    public class Debats_Grid_Adapter extends BaseAdapter {
        private Context mContext;
        private final LayoutInflater inflater;
        private ArrayList<String> img;
        private ArrayList<String> title_track;
        private ArrayList<String> video_track;
        /**
         * Card width and height in pixels, computed by RefreshGrid as half the usable screen
         * width.
         */
        public int Razmer;
        private int height;
        private ArrayList<String> id_track;
        private String id_debats;
        private ArrayList<String> voteCount_track;
        private boolean check;
        /**
         * Id of the item to highlight, compared as a string with the ids in sort_mass.
         */
        private int select_deb;


        public Debats_Grid_Adapter(Context context, int Razmer, ArrayList<String> img, ArrayList<String> title_track, ArrayList<String> video_track, int height, ArrayList<String> id_track, String id_debats, ArrayList<String> voteCount_track,
                                  boolean check, int select_deb) {
            mContext = context;
            inflater = (LayoutInflater) mContext . getSystemService (Context.LAYOUT_INFLATER_SERVICE) ;
            this.img = img;
            this.title_track = title_track;
            this.Razmer = Razmer;
            this.video_track = video_track;
            this.height = height;
            this.id_track = id_track;
            this.id_debats = id_debats;
            this.check = check;
            this.voteCount_track = voteCount_track;
            this.select_deb = select_deb;
        }

        public int getCount() {
            return title_track.size();
        }
        public Object getItem(int position) { return title_track.get(position); }

        public long getItemId(int position) { return position; }
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Content is bound only when a new view is inflated; a recycled convertView is
            // returned as it is.
            if (view == null) {
                view = inflater.inflate(R.layout.debats_grid_like, parent, false);


                RoundedImageView icon_track = view.findViewById(R.id.icon_track);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(Razmer, Razmer);
                param.bottomMargin = dpToPx(16);
                icon_track.setLayoutParams(param);

                RelativeLayout parent_relative = view.findViewById(R.id.parent_relative);
                parent_relative.setLayoutParams(new RelativeLayout.LayoutParams(Razmer,Razmer));

                Log.e("Razmer", String.valueOf(Razmer));

                RoundKornerRelativeLayout like = view.findViewById(R.id.like);
                TextView title_track = view.findViewById(R.id.title_track);
                LinearLayout lin_parent_title = view.findViewById(R.id.lin_parent_title);
                ViewGroup.LayoutParams lin_parent_title_params = lin_parent_title.getLayoutParams();
                // The title box is 20 dp narrower than the card.
                lin_parent_title_params.width = Razmer - dpToPx(20);
                lin_parent_title.setLayoutParams(lin_parent_title_params);
                // Needs sort_mass from RefreshGrid; the grid position is the rank, and item_id is
                // the id at that rank.
                String item_id = sort_mass[position];

                int pos_sort = 0;

                // index of the item whose id sits at this sorted position
                for(int i = 0; i < id_track.size(); i++){
                    if(id_track.get(i).equals(item_id)){
                        pos_sort = i;
                    }
                }
                // E.g. with id_track ["7","3","9"] and item_id "9", position_video is 2, so the
                // image, title and percent come from index 2; the last matching index wins on
                // duplicate ids.
                int position_video = pos_sort;
                RelativeLayout play_video = view.findViewById(R.id.play_video); play_video.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { click(position_video);} });
                Glide.with(mContext).load(img.get(position_video)).into(icon_track);
                title_track.setText(Debats_Grid_Adapter.this.title_track.get(position_video));

                like.setVisibility(View.GONE);
                RoundKornerLinearLayout count_like_this = view.findViewById(R.id.count_like_this);
                RoundKornerLinearLayout count_like = view.findViewById(R.id.count_like);
                TextView text_count_like_this = view.findViewById(R.id.text_count_like_this);
                TextView text_count_like = view.findViewById(R.id.text_count_like);
                ImageView like_pink = view.findViewById(R.id.like_pink);

                // Only the card whose id equals select_deb gets the animated badge; every other
                // card shows the plain count.
                if(String.valueOf(sort_mass[position]).equals(String.valueOf(select_deb))){
                    count_like_this.setVisibility(View.VISIBLE);
                    count_like_this.startAnimation(AnimationUtils.loadAnimation(Old_Debats.this.context, R.anim.resize_like));

                    like_pink.setVisibility(View.VISIBLE);
                    like_pink.startAnimation(AnimationUtils.loadAnimation(Old_Debats.this.context, R.anim.translate_like));

                    // The percent string is parsed and rounded, e.g. "42.6" shows as "43 %"; a
                    // non-numeric percent throws here.
                    text_count_like_this.setText(String.valueOf((int) Math.round(Double.parseDouble(voteCount_track.get(position_video)))) + " %");
                    text_count_like_this.setVisibility(View.VISIBLE);
                    text_count_like_this.startAnimation(AnimationUtils.loadAnimation(Old_Debats.this.context, R.anim.translete_and_scale_like));

                }else{
                    count_like.setVisibility(View.VISIBLE);
                    // Unselected cards show the raw string, so "42.6" stays "42.6 %".
                    text_count_like.setText(voteCount_track.get(position_video) + " %");
                }
            }

            return view;
        }

        /**
         * Stores the list index, not the id, so VideoPlay can read code_track at that index.
         */
        public void click(int position) {         Old_Debats.this.id_selected_debats = position; new VideoPlay().execute(); }
    }

    /**
     * Has no background work; onPostExecute runs on the UI thread and opens the embed for the item
     * at id_selected_debats.
     */
    class VideoPlay extends AsyncTask<String, Integer, String> {

        String resultJson = "";


        protected String doInBackground(String... params) {


            return resultJson;
        }

        protected void onPostExecute(String strJson) {

            // The overlay is shown before the try block, and hidden again if building the embed
            // fails.
            RelativeLayout web_rel = findViewById(R.id.web_rel); web_rel.setVisibility(View.VISIBLE);
            // Array so the anonymous WebViewClient can change it; onPageFinished fires again for
            // later loads such as about:blank, and initIMG must run only after the first page.
            boolean[] firstLoad = {true};
            try {
                // Here id_selected_debats is the list index stored by click.
                String url = code_track.get(id_selected_debats);

                // prefix a protocol-relative "//" address with "https:"
                int i = 0;
                char[] chars = url.toCharArray();
                String result = null;
                while(i < chars.length - 1) {
                    String current = String.valueOf(chars[i]); i++;
                    String next = String.valueOf(chars[i]);
                    // On a "//" pair, i points at the second slash and i-1 at the first; if a
                    // colon comes before them the address is already absolute and the markup is
                    // kept.
                    if(current.equals("/") && next.equals("/")){

                        String previous = String.valueOf(chars[i-2]);
                        if(previous.equals(":")){
                            result = url;
                        }else{
                            result = url.substring(0, i - 1) + "https:" + url.substring(i - 1, url.length());
                        }

                    }

                }

                // Assumes the markup starts with a seven-character tag name such as "<iframe": the
                // character at index 7 is replaced, so "<iframe src=..." becomes "<iframe
                // id=\"iframeID\" src=...".
                result = result.substring(0, 7) + " id=\"iframeID\" " + result.substring(8, result.length());

                Log.e("url video", result);


                WebView webView = findViewById(R.id.video_track);

                String finalResult = result;

                // The bundled video.html is loaded first; the embed is handed to its initIMG
                // function once the page has finished.
                webView.loadUrl("file:///android_asset/video.html");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {

                        if (firstLoad[0]) {
                            // JSONObject.quote escapes the markup into a quoted JavaScript string
                            // literal, so quotes inside it do not break the call.
                            webView.loadUrl("javascript:initIMG(" + JSONObject.quote(finalResult) + ");");
                            firstLoad[0] = false;
                        }
                    }
                });
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setBuiltInZoomControls(false);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


                MyGridView gridView = findViewById(R.id.grid_debats);
                LinearLayout touch_lin = findViewById(R.id.touch_lin);

                // A tap on touch_lin closes the overlay the same way as onBackPressed.
                touch_lin.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            webView.loadUrl("about:blank");
                            gridView.setVisibility(View.VISIBLE);
                            web_rel.setVisibility(View.GONE);


                        }
                    });

                gridView.setVisibility(View.GONE);

                // Calls stop(true) on EtherFragment's static player, after the grid has been
                // hidden and the overlay is already visible.
                EtherFragment.player.stop(true);
            }catch (Exception ee) {
                // Any failure while building or loading the embed, including a bad index or markup
                // without "//", hides the overlay again.
                web_rel.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Has no background work; onPostExecute sorts the items and installs the adapter on the UI
     * thread.
     */
    class RefreshGrid extends AsyncTask<String, Integer, String> {

        String resultJson = "";


        protected String doInBackground(String... params) {


            return resultJson;
        }

        protected void onPostExecute(String strJson) {
            TextView title_debats_result = findViewById(R.id.title_debats_result);
            title_debats_result.setText("Пользователи проголосовали за:");

            MyGridView gridView = findViewById(R.id.grid_debats);

            DisplayMetrics metrics = Old_Debats.this.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;

            // Two columns with 48 dp of total spacing, e.g. 1080 px at density 3.0 gives (1080 -
            // 144) / 2 = 468 px per card.
            int parent_width = (screenWidth - dpToPx(48)) /  2;


            // Column 0 holds the rounded percent and column 1 the numeric id.
            track_sort = new int[Old_Debats.this.id_track.size()][2];
            for(int i = 0; i < Old_Debats.this.id_track.size(); i++){
                // Each percent must parse as a double and each id as an int, otherwise this
                // throws.
                double likes = Double.parseDouble(Old_Debats.this.voteCount_track.get(i));
                track_sort[i][0] = (int) Math.round(likes);
                track_sort[i][1] = Integer.parseInt(Old_Debats.this.id_track.get(i));
            }

            Arrays.sort(track_sort, new Comparator<int[]>() {
                public int compare(int[] num1, int[] num2) {
                    // Ascending by rounded percent; ties keep their order.
                    return Integer.compare(num1[0], num2[0]);
                }
            });


            sort_mass = new String[id_track.size()];

            // ids ordered by vote percentage, highest first
            int k = 0;
            // Reads the ascending rows from last to first, e.g. percents 10, 55, 35 sort to 10,
            // 35, 55 and sort_mass gets the ids for 55, 35, 10.
            for(int i = id_track.size() - 1; i >= 0; i--){
                sort_mass[k] = String.valueOf(track_sort[i][1]);
                k++;
            }

            // Passes id_selected_debats as the id to highlight, after LoadInfoPrograms may have
            // replaced it from preferences.
            Debats_Grid_Adapter debats_grid_adapter = new Debats_Grid_Adapter(context, parent_width, img, title_track,
                    video_track, metrics.heightPixels, id_track, id, voteCount_track, false, id_selected_debats);

            gridView.setAdapter(debats_grid_adapter);
        }
    }


    /**
     * Fetches the vote JSON for old_deb_id_ in the background, then parses it and fills the shared
     * lists on the UI thread.
     */
    class LoadInfoPrograms extends AsyncTask<String, Integer, String> {

        String resultJson = "";


        protected String doInBackground(String... params) {


            try {
                URL url = new URL("https://vote-portal.example/api/vote/" + old_deb_id_ + ".json");

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("GET");

                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Accept", "application/json");
                httpURLConnection.setUseCaches(false);

                httpURLConnection.connect();

                int responce_code = httpURLConnection.getResponseCode();

                // Only a 200 response sets resultJson; otherwise the error body is read and
                // dropped and resultJson stays empty.
                if (responce_code == HttpURLConnection.HTTP_OK) {
                    StringBuffer buffer = new StringBuffer();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        buffer.append(line);
                    }

                    resultJson = buffer.toString();

                } else {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr + "\n");
                }
                // Releases the connection and the readers on its streams.
                httpURLConnection.disconnect();
            }

            catch (Exception e) {
                e.printStackTrace();
            }
            // An empty string here makes the JSONObject constructor in onPostExecute throw, so the
            // grid is never built.
            return resultJson;
        }

        protected void onPostExecute(String strJson) {
            // The lists are replaced before parsing, so a parse failure leaves them empty or
            // partly filled.
            img = new ArrayList<>();
            title_track = new ArrayList<>();
            id_track = new ArrayList<>();
            video_track = new ArrayList<>();
            voteCount_track = new ArrayList<>();
            code_track = new ArrayList<>();
            JSONObject dataJsonObj = null;

            try {

                dataJsonObj = new JSONObject(strJson);
                JSONObject image = dataJsonObj.getJSONObject("image");
                String img_main = image.getString("main");
                String adress;
                // getString returns the text "null" for a JSON null, so both an empty value and
                // "null" fall back to main2x.
                if(img_main.length() == 0 || img_main.equals("null")) {
                    String img_main2x = image.getString("main2x");
                    adress = "https://vote-portal.example" + img_main2x;
                }else{
                    adress = "https://vote-portal.example" + img_main;
                }
                Log.e("Adress", adress);
                ImageView preview_debat = findViewById(R.id.preview_debat);
                Glide.with(Old_Debats.this.context).load(adress).into(preview_debat);

                TextView text = findViewById(R.id.text);
                String text_var = dataJsonObj.getString("text");
                text.setText(text_var);

                int lineCount = text.getLineCount();
                TextView more_reading = findViewById(R.id.more_reading);
                // Five or more lines show the expand control; shorter text just gets a 16 dp
                // bottom margin.
                if (lineCount >= 5) {
                    more_reading.setVisibility(View.VISIBLE);
                } else {
                    LinearLayout view_text = findViewById(R.id.view_text);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param.bottomMargin = dpToPx(16);
                    view_text.setLayoutParams(param);
                }
                LinearLayout view_text = findViewById(R.id.view_text);
                more_reading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expanding switches the text block to wrap its full content and hides the
                        // control for good.
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        view_text.setLayoutParams(param);
                        more_reading.setVisibility(View.GONE);
                    }
                });

                JSONArray jsonArray = dataJsonObj.getJSONArray("voteItems");
                for(int i = 0; i < jsonArray.length(); i++) {

                    JSONObject track = jsonArray.getJSONObject(i);

                    title_track.add(track.getString("title"));
                    JSONObject image_track = track.getJSONObject("image");
                    String img_track = image_track.getString("main");
                    // Same fallback as the header image: main2x is used when main is empty or
                    // "null".
                    if(img_track.length() == 0 || img_track.equals("null")){
                        String img_track2 = image_track.getString("main2x");
                        img.add("https://vote-portal.example" + img_track2);
                    }else{
                        img.add("https://vote-portal.example" + img_track);
                    }
                    id_track.add(track.getString("id"));
                    voteCount_track.add(track.getString("percent"));
                    code_track.add(track.getString("videoCode"));
                }
                try {
                    // The two stored arrays are parallel: for each entry in debat_id equal to this
                    // vote's id, the entry at the same index in artist is parsed as the item id to
                    // highlight, and the last match wins.
                    ArrayList<String> id_debats = getArrayList("debat_id");
                    ArrayList<String> id_select = getArrayList("artist");
                    if(id_debats.size() > 0){
                        for(int i = 0; i < id_debats.size(); i++){
                            if(id_debats.get(i).equals(Old_Debats.this.id)){
                                Old_Debats.this.id_selected_debats = Integer.parseInt(id_select.get(i));
                            }
                        }
                        new RefreshGrid().execute();
                    }else{
                        new RefreshGrid().execute();
                    }
                }catch (Exception ee){
                    new RefreshGrid().execute();
                }


            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
