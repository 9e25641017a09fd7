/*
 * Shows the episodes of one program, fetched as a JSON array from the site's API for the "id"
 * extra, and plays a tapped episode's embedded iframe in a WebView overlay. onCreate starts
 * LoadInfoPrograms. Its background step downloads the array, and its main-thread step fills four
 * parallel lists and installs the adapter. Tapping a row's preview stores its position in
 * id_selected_track and runs VideoPlay, which rewrites that row's embed code and injects it into a
 * local asset page. The back key and a touch area both blank the WebView and hide the overlay;
 * back with the overlay hidden closes the activity.
 */
package ru.zaltalia.tv;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Program_Info extends AppCompatActivity {

    /**
     * The activity itself, handed to the adapter for its inflater and to Glide.
     */
    private Context context = this;

    /**
     * Both come from the launching intent. id is concatenated into the API path unencoded, so a
     * missing extra yields the path segment "null".
     */
    private String title,id;

    /**
     * Parallel lists indexed by row position, one entry per episode. An episode without image
     * fields gets a null image, and one without a video code the "null" marker.
     */
    private ArrayList<String> title_new;
    private ArrayList<String> preview_text;
    private ArrayList<String> img;
    private ArrayList<String> code_track;
    /**
     * Row position of the tapped episode. The adapter writes it just before starting VideoPlay,
     * which reads it on the main thread to pick the code_track entry.
     */
    private int id_selected_track = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program__info);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        id = intent.getStringExtra("id");
        ((TextView)findViewById(R.id.title)).setText(title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The lists stay null until this task's onPostExecute runs, and the adapter is only
        // created there.
        new Program_Info.LoadInfoPrograms().execute();
    }

    private static String jsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @Override
    public void onBackPressed() {
        RelativeLayout web_rel = findViewById(R.id.web_rel_programs);
        // While the video overlay is up, back only closes the overlay; a second back then finishes
        // the activity.
        if(web_rel.getVisibility() == View.VISIBLE){
            WebView webView = findViewById(R.id.video_track_programs);
            // Loading a blank page unloads the embed, which stops its playback.
            webView.loadUrl("about:blank");
            web_rel.setVisibility(View.GONE);
        }else{
            finish();
        }
    }

    /**
     * Fetches the program's episode list off the main thread, then builds the list view from it on
     * the main thread.
     */
    class LoadInfoPrograms extends AsyncTask<String, Integer, String> {
        String resultJson = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://zaltalia.ru/api/programs/"+id+".json");
                Log.e("obj",String.valueOf(url));

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                con.setRequestProperty("Accept", "application/json");
                con.setUseCaches(false);
                con.connect();
                int responseCode = con.getResponseCode();
                // Only a 200 reply fills resultJson. On any other status the error body is read
                // and dropped, so the empty string reaches onPostExecute.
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
                // An exception returns whatever resultJson holds, which stays empty unless the
                // whole body had already been read.
                e.printStackTrace();
            }
            return resultJson;
        }

        @Override
        protected void onPostExecute(String resultJson) {
            // The lists are made fresh on each run, so rows from an earlier result never carry
            // over.
            img = new ArrayList<>();
            title_new = new ArrayList<>();
            preview_text = new ArrayList<>();
            code_track = new ArrayList<>();

            Log.e("resultJson",resultJson);
            try {
                // An empty or non-array result throws JSONException here, no adapter is set, and
                // the list stays blank. A missing title or preview_text in any element also throws
                // out of the loop, so the whole list is dropped rather than shown in part.
                JSONArray jsonArray = new JSONArray(resultJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objInsideArray = jsonArray.getJSONObject(i);
                    title_new.add(objInsideArray.getString("title"));
                    preview_text.add(objInsideArray.getString("preview_text"));
                    try {
                        String img2 = objInsideArray.getString("img");
                        // An empty img, or one read back as the text "null", falls back to img2x.
                        // Either path is relative and gets the site origin prepended. If both
                        // lookups throw, the row gets no image.
                        if (img2.length() != 0 && !img2.equals("null")) {
                            img.add("https://zaltalia.ru" + img2);
                        }else {
                            String img2x2 = objInsideArray.getString("img2x");
                            img.add("https://zaltalia.ru" + img2x2);
                        }
                    }catch (Exception e){ img.add(null); }

                    try {
                        // The value is raw iframe HTML, which VideoPlay rewrites later.
                        String video_code = objInsideArray.getString("video_code");
                        // Any embed code containing the substring "null", or a missing one, is
                        // stored as the bare marker "null".
                        if (video_code.contains("null")){
                            code_track.add("null");
                        }else {
                            code_track.add(video_code);
                        }
                    }catch (Exception e){ code_track.add("null"); }
                }
                ListView listView = findViewById(R.id.program_info_list);
                // The adapter shares these list objects. code_track is not passed; it is read from
                // the activity field when a row is played.
                listView.setAdapter(new List_Program_Info_Adapter(context, title_new,preview_text,img));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An inner class, so click can write the activity's id_selected_track and start VideoPlay.
     */
    public class List_Program_Info_Adapter extends BaseAdapter {

        private Context mContext;
        private final LayoutInflater inflater;

        public ArrayList<String> title_new;
        public ArrayList<String> preview_text;
        public ArrayList<String> img;

        public List_Program_Info_Adapter(Context context, ArrayList<String> title_new, ArrayList<String> preview_text, ArrayList<String> img) {
            mContext = context;
            inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.title_new = title_new;
            this.preview_text = preview_text;
            this.img = img;
        }

        @Override
        public int getCount() {
            // The lists have equal length whenever an adapter exists, because it is only built
            // after every element was parsed.
            return title_new.size();
        }

        @Override
        public Object getItem(int i) {
            return title_new.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int p, View view, ViewGroup viewGroup) {
            // Each call inflates a new row and fills it from index p of the parallel lists.
            View mV = inflater.inflate(R.layout.info_program_grid, viewGroup , false);
            ((TextView)mV.findViewById(R.id.title)).setText(title_new.get(p));
            ((TextView)mV.findViewById(R.id.text)).setText(preview_text.get(p));
            RoundedImageView preview = mV.findViewById(R.id.preview);
            // A row whose image entry is null gets no picture loaded.
            Glide.with(mContext).load(img.get(p)).into(preview);
            // Only the preview image is clickable; the title and text do not start playback.
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click(p);
                }
            });


            return mV;
        }


        public void click(int position){
            id_selected_track =position;
            // The position is stored before the task starts, so VideoPlay's main-thread step sees
            // this row.
            new Program_Info.VideoPlay().execute();
        }
    }

    /**
     * The background step does nothing. All the work runs in onPostExecute on the main thread,
     * after the tap handler returns.
     */
    class VideoPlay extends AsyncTask<String, Integer, String> {
        String resultJson = "";

        @Override
        protected String doInBackground(String... params) {

            return resultJson;
        }

        @Override
        protected void onPostExecute(String resultJson) {
            // The overlay is shown before parsing starts; the catch below hides it again if the
            // embed code cannot be rewritten.
            final RelativeLayout web_rel = Program_Info.this.findViewById(R.id.web_rel_programs);
            web_rel.setVisibility(View.VISIBLE);
            final WebView webView = findViewById(R.id.video_track_programs);
            final String iframe_code;
            try {
                // A one-element array lets the anonymous WebViewClient change the flag. Injection
                // then happens for the first finished page only, not for later loads such as
                // about:blank.
                final boolean[] isFirst = {true};
                // The "null" marker has no "/iframe", so cut_code stays null and the next step throws
                // into the catch.
                String embed_code = code_track.get(id_selected_track);
                char[] chars = embed_code.toCharArray();
                int cut_end =0;
                String cut_code = null;
                // cut the embed code right after the last "/iframe" occurrence
                for(int i = 0; i < chars.length-6; i++) {
                    String ch1 = String.valueOf(chars[i]);
                    String ch2 = String.valueOf(chars[i+1]);
                    String ch3 = String.valueOf(chars[i+2]);
                    String ch4 = String.valueOf(chars[i+3]);
                    String ch5 = String.valueOf(chars[i+4]);
                    String ch6 = String.valueOf(chars[i+5]);
                    String ch7 = String.valueOf(chars[i+6]);
                    if( ch1.equals("/")
                            && ch2.equals("i")
                            && ch3.equals("f")
                            && ch4.equals("r")
                            && ch5.equals("a")
                            && ch6.equals("m")
                            && ch7.equals("e")){
                        // i + 8 keeps "/iframe" plus one more character, normally '>'. If
                        // "/iframe" ends the string, substring throws and the overlay is hidden.
                        cut_end = i + 8;
                        cut_code = embed_code.substring(0,cut_end);
                    }
                }
                char[] chars2 = cut_code.toCharArray();
                // If the cut code has no "//", https_code stays null and the substring below
                // throws into the catch.
                String https_code = null;
                // protocol-relative "//" sources get an explicit "https:" prefix
                for(int i = 0; i < chars2.length-1; i++) {
                    String ch1 = String.valueOf(chars2[i]);
                    String ch2 = String.valueOf(chars2[i+1]);
                    // Each "//" overwrites https_code, so the last one decides. A "//" preceded by ":"
                    // already has a scheme.
                    if( ch1.equals("/")&&ch2.equals("/")){
                        String  ch_before = String.valueOf(chars2[i-1]);
                        if(ch_before.equals(":")){
                            https_code = cut_code;
                        }
                        else{
                            String head = embed_code.substring(0,i);
                            String tail = embed_code.substring(i,cut_end);
                            https_code = head+"https:"+tail;
                        }
                    }
                }
                // Assumes the code starts with "<iframe" plus one separator character at index 7.
                // That character is replaced by the id attribute. Example: <iframe src=x></iframe>
                // becomes <iframe id="iframeID" src=x></iframe>. https_code is already cut after "/iframe".
                String tag_start = https_code.substring(0,7);
                String tag_rest = https_code.substring(8);
                iframe_code = tag_start+" id=\"iframeID\" "+tag_rest;
                Log.e("s1",iframe_code);

                // The asset page loads first. The client set below still sees it finish, because
                // loading completes after this handler returns.
                webView.loadUrl("file:///android_asset/video.html");

                webView.setWebViewClient(new WebViewClient(){

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if(isFirst[0] == true) {
                            // Calls initIMG in the loaded page, passing the rewritten iframe
                            // markup as one JavaScript string argument.
                            webView.loadUrl("javascript:initIMG(" + jsStringLiteral(iframe_code) + ");");
                            isFirst[0] =false;
                        }
                    }
                });
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setBuiltInZoomControls(false);
                webSettings.setDisplayZoomControls(false);
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    WebView.setWebContentsDebuggingEnabled(true);
                }
                LinearLayout touch_lin_programs = Program_Info.this.findViewById(R.id.touch_lin_programs);
                // Tapping this area closes the overlay the same way as the back key.
                touch_lin_programs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.loadUrl("about:blank");
                        web_rel.setVisibility(View.GONE);
                    }
                });
                // Calls stop(true) on EtherFragment's static player, so its stream does not play
                // under the video.
                EtherFragment.player.stop(true);
            }catch (Exception e){
                // Any failure in the steps above, such as a row holding the "null" marker, lands
                // here and hides the overlay.
                Log.e("error",String.valueOf(e));
                web_rel.setVisibility(View.GONE);
            }
        }
    }
}
