/*
 * Shows the current debate: it loads the list of debates and treats the first entry as current and
 * the second as the previous one. It then loads the current debate's image, text, stop time and
 * vote items into a two-column grid. Loading runs as a chain of AsyncTasks: LoadInfoProgramsid
 * starts LoadInfoPrograms, which ends in SendGrid (voting mode) or RefreshGrid (result mode). A
 * vote runs through clickLike, then SendDebats, then RefreshGrid. The item lists are filled in
 * step by index, and sort_mass maps each grid cell to an item id. Votes are remembered in the
 * default shared preferences, both as the debat_id and artist lists and through Session keys, and
 * these decide on the next load whether results replace the voting buttons.
 */
package ru.zaltalia.tv;

import android.annotation.SuppressLint;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields are filled by the network tasks and read by the grid adapter; the item
 * lists stay null until LoadInfoPrograms posts its result, so SendGrid and RefreshGrid can only
 * run after that.
 */
public class Debats_Info extends Fragment {
    private View view;
    private Context context;
    /**
     * Current debate id, set together with deb_id_ from the first entry of the debate list; the
     * vote handler appends it to the saved debat_id list and the load path compares saved entries
     * with it.
     */
    private String id;
    /**
     * img, title_track, id_track, voteCount_track and code_track are parallel: index i in each
     * describes the same vote item, in the order the server lists them.
     */
    private ArrayList<String> img;
    private ArrayList<String> title_track;
    private ArrayList<String> id_track;
    private ArrayList<String> code_track;
    private ArrayList<String> video_track;
    /**
     * Percent per item as a decimal string, or "-" when the server sent no integer percent;
     * SendDebats replaces its contents after a vote.
     */
    private ArrayList<String> voteCount_track;
    /**
     * One row per item: column 0 holds the percent (non-numeric counts as 0) and column 1 the
     * numeric item id.
     */
    private int[][] track_sort;
    /**
     * Raw stop time from the debate JSON in the form yyyy-MM-dd HH:mm; clickLike parses it again
     * to choose which confirmation sheet to show.
     */
    public String dateStopVoting;
    /**
     * Grid position to item id: entry p is the id drawn in cell p. SendGrid keeps server order,
     * RefreshGrid orders by percent from high to low.
     */
    private String[] sort_mass;
    /**
     * Debate id used in the request paths of LoadInfoPrograms and SendDebats, and saved through
     * Session after a vote.
     */
    private String deb_id_;
    /**
     * Id of the second entry of the debate list, passed to Old_Debats.
     */
    private String old_deb_id_;
    private Session session;
    /**
     * Item index set by the adapter's click before VideoPlay runs; VideoPlay reads code_track at
     * this index.
     */
    public int position_video;
    /**
     * Bottom navigation of the host, hidden while a video covers the fragment and shown again when
     * the video is closed.
     */
    public BottomNavigationView navigation;
    //получение выбранного дебата
    private String id_selected_debats = "";
    /**
     * Set to false when the saved vote lists already contain this debate, which makes the load
     * show results instead of the voting grid; nothing sets it back to true.
     */
    public boolean debat_active = true;

    public static Fragment newInstance(Context context, BottomNavigationView navigation) {
        // context and navigation belong to the fragment returned here. onCreateView uses context,
        // so the fragment must be created through this method.
        Debats_Info fragment = new Debats_Info();
        fragment.context = context;
        fragment.navigation = navigation;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.activity_debats__info, container, false);
        // Session must exist before the tasks start, since LoadInfoPrograms and the vote handler
        // read and write it.
        session = new Session(context);
        TextView rules = view.findViewById(R.id.rules);
        rules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rules_activity = new Intent(context, Rules.class);
                startActivity(rules_activity);
            }
        });
        // Starts the load chain: LoadInfoProgramsid finds the debate ids and then runs
        // LoadInfoPrograms.
        LoadInfoProgramsid loadInfoProgramsid = new LoadInfoProgramsid();
        loadInfoProgramsid.execute();
        return view;
    }



    // получение и сохранение дебатов
    public void saveArrayList(ArrayList<String> list, String key){
        // Stores the list as a Gson JSON array string under key in the default shared preferences,
        // the same store Session uses; apply updates the in-memory copy at once, so a later
        // getArrayList in this process sees the new value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }
    /**
     * Reads back a list saved by saveArrayList. When the key was never written the stored string
     * is null and Gson returns null, so callers use the result inside try and fall back on the
     * NullPointerException.
     */
    public ArrayList<String> getArrayList(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = prefs.getString(key,null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }



    //заполнение грида, исходных дебатов
    public void SendGrid(){
        // Builds the voting grid in server order with like buttons active. Example: on a screen
        // 1080 px wide with density 2, dpToPx(48) is 96, so each square cell is (1080 - 96) / 2 =
        // 492 px.
        MyGridView gridView = view.findViewById(R.id.grid_debats);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        width = (width - dpToPx(48)) / (2);
        int height = metrics.heightPixels;
        // Rows get a percent and a numeric id but are not sorted here, so the ids come out in
        // server order. Integer.parseInt on an id has no guard, so every id must be a decimal
        // integer.
        track_sort = new int[id_track.size()][2];
        for(int i = 0; i < (id_track.size()); i++){
            try{
                track_sort[i][0] = (Integer.parseInt(voteCount_track.get(i)));
            }catch(Exception err){
                track_sort[i][0] = 0;
            }
            track_sort[i][1] = (Integer.parseInt(id_track.get(i)));
        }
        int len = 0;
        sort_mass = new String[id_track.size()];
        // Ids are turned back into strings by position; an id written with leading zeros or a plus
        // sign would no longer equal its id_track entry.
        for(int i = 0; i < (id_track.size()); i++){
            sort_mass[len] =  String.valueOf((track_sort[i][1]));
            len = len + 1;
        }
        // The adapter keeps references to these lists, not copies. check true selects voting mode,
        // where getView does not read the selected id.
        Debats_Grid_Adapter debats_grid_adapter =  new Debats_Grid_Adapter(context, width, img, title_track,video_track, height,id_track, id, voteCount_track, true, id_selected_debats);
        debats_grid_adapter.notifyDataSetChanged();
        gridView.setAdapter(debats_grid_adapter);
    }

    //грид адаптер
    public class Debats_Grid_Adapter extends BaseAdapter {
        /**
         * Adapter over the fragment's parallel lists. Cells are resolved through the outer
         * sort_mass rather than by position alone, so sort_mass must have one entry per item
         * before the grid draws.
         */
        private Context mContext;
        private ArrayList<String> img;
        private ArrayList<String> title_track;
        private ArrayList<String> id_track;
        private ArrayList<String> video_track;
        private ArrayList<String> voteCount_track;
        private final LayoutInflater inflater;
        /**
         * Item id chosen in the like sheet; SendDebats reads it to build the vote URL.
         */
        private String id_select;
        /**
         * Item id whose cell gets the animated badge when check is false.
         */
        private String select_deb;
        public int Razmer;     //размер строк в гриде
        /**
         * Screen height in px, used as the peek height of every bottom sheet this adapter opens.
         */
        private int height;
        private String id_debats;
        /**
         * true shows a like button on each cell; false removes it and shows the percentage
         * instead.
         */
        private boolean check;


        //Constructor to initialize values
        public Debats_Grid_Adapter(Context c, int razmer,
                                   ArrayList<String> img, ArrayList<String> title_track,
                                   ArrayList<String> video_track, int height,
                                   ArrayList<String> id_track, String id_debats, ArrayList<String> voteCount_track, boolean check, String select_deb) {
            mContext = c;
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.img = img;
            this.title_track = title_track;
            Razmer = razmer;
            this.video_track = video_track;
            this.height = height;
            this.id_track = id_track;
            this.id_debats = id_debats;
            this.check = check;
            this.voteCount_track = voteCount_track;
            this.select_deb = select_deb;
        }

        @Override
        public int getCount() {
            // The count follows title_track, which has the same length as the other filled lists
            // and as sort_mass.
            return title_track.size();
        }

        @Override
        public Object getItem(int position) {
            return title_track.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Maps the grid position to an item index: the id at sort_mass[position] is searched in
         * id_track, and the last match gives pos_sort. Example: ids 7, 8, 9 with sort_mass 8, 7, 9
         * make cell 0 show item 1. If no id matches, pos_sort stays 0 and the cell shows the first
         * item.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            {
                // A new row is inflated on every call, so a recycled convertView never shows
                // another item.
                convertView = inflater.inflate(R.layout.debats_grid_like, parent, false);
                RoundedImageView imageView = convertView.findViewById(R.id.icon_track);
                // Image and cell are both squares of Razmer px; the 16 dp bottom margin leaves
                // room under the image.
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(Razmer, Razmer);
                params2.setMargins(0, 0, 0, dpToPx(16));
                imageView.setLayoutParams(params2);
                RelativeLayout relativeLayout = convertView.findViewById(R.id.parent_relative);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Razmer, Razmer);
                relativeLayout.setLayoutParams(params);
                Log.e("Razmer", String.valueOf(Razmer));

                RoundKornerRelativeLayout like = convertView.findViewById(R.id.like);

                TextView title_track = convertView.findViewById(R.id.title_track);
                LinearLayout lin_parent_title = convertView.findViewById(R.id.lin_parent_title);
                ViewGroup.LayoutParams params1 = lin_parent_title.getLayoutParams();
                // The title strip is 20 dp narrower than the cell.
                params1.width = Razmer - dpToPx(20);
                lin_parent_title.setLayoutParams(params1);
                int pos_sort = 0;
                //нарисовать фото
                String item_id = sort_mass[position];
                for(int i = 0; i < id_track.size(); i++){
                    if(id_track.get(i).equals(item_id)){
                        pos_sort = i;
                    }
                }
                // This local shadows the fragment field of the same name, so each listener keeps
                // the index of its own cell; click copies it into the field.
                int position_video = pos_sort;
                Glide.with(mContext).load(img.get(position_video)).into(imageView);
                title_track.setText((this.title_track.get(position_video)));
                RelativeLayout play_video = convertView.findViewById(R.id.play_video);
                play_video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        click(position_video);
                    }
                });
                // Voting mode wires the like button; result mode hides it and fills the percentage
                // badges.
                if(check == true){
                    like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the title shown in the sheet and the item index whose id the
                            // vote will use.
                            clickLike(Debats_Grid_Adapter.this.title_track.get(position_video), position_video);

                        }
                    });
                }else {
                    // Result mode: the like button is removed and a percentage badge takes its
                    // place.
                    like.setVisibility(View.GONE);
                    RoundKornerLinearLayout count_like_this = convertView.findViewById(R.id.count_like_this);
                    RoundKornerLinearLayout count_like = convertView.findViewById(R.id.count_like);
                    RoundKornerLinearLayout count_like2 = convertView.findViewById(R.id.count_like2);
                    TextView text_count_like_this = convertView.findViewById(R.id.text_count_like_this);
                    TextView text_count_like = convertView.findViewById(R.id.text_count_like);
                    ImageView like_pink = convertView.findViewById(R.id.like_pink);
                    ImageView like_pink2 = convertView.findViewById(R.id.like_pink2);

                    Log.e("select_deb", select_deb);
                    // The cell whose id equals the voted id gets the animated badge with its
                    // percent. When the percent is "-" the parse throws, so the text is blanked
                    // and the second heart icon is shown.
                    if(String.valueOf(sort_mass[position]).equals(select_deb)){
                        count_like_this.setVisibility(View.VISIBLE);
                        count_like_this.startAnimation(android.view.animation.AnimationUtils.loadAnimation(context, R.anim.resize_like));
                        like_pink.setVisibility(View.VISIBLE);
                        like_pink.startAnimation(android.view.animation.AnimationUtils.loadAnimation(context, R.anim.translate_like));
                        try{
                            text_count_like_this.setText((String.valueOf(Integer.parseInt(voteCount_track.get(position_video))) + "%"));
                        }catch (Exception err){
                            text_count_like_this.setText("");
                            like_pink.setVisibility(View.GONE);
                            like_pink2.setVisibility(View.VISIBLE);}
                        text_count_like_this.setVisibility(View.VISIBLE);
                        text_count_like_this.startAnimation(android.view.animation.AnimationUtils.loadAnimation(context, R.anim.translete_and_scale_like));
                    }else{
                        // Other cells get a plain badge; an unparsable percent hides it and shows
                        // count_like2 with the second heart icon instead.
                        try{
                            count_like.setVisibility(View.VISIBLE);
                            text_count_like.setText((String.valueOf(Integer.parseInt(voteCount_track.get(position_video))) + " %"));
                        }catch (Exception err){
                            count_like.setVisibility(View.GONE);
                            count_like2.setVisibility(View.VISIBLE);
                            text_count_like.setText("");
                            like_pink.setVisibility(View.GONE);
                            like_pink2.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            return convertView;
        }
        /**
         * Stores the item index in the fragment field and runs VideoPlay, whose onPostExecute
         * reads that field on the UI thread.
         */
        public void click(int i){
            position_video =  i;
            VideoPlay videoPlay = new VideoPlay();
            videoPlay.execute();
        }
        /**
         * Shows a confirmation sheet naming the item; only its OK button records the vote, so
         * cancel changes nothing.
         */
        public void clickLike(String name_artist, int position){
            final BottomSheetDialog dialog = new BottomSheetDialog(mContext, R.style.SheetDialog);
            View view = inflater.inflate(R.layout.dialog_like, null);
            dialog.setContentView(view);
            final RelativeLayout parent = view.findViewById(R.id.parent);
            // The behavior is taken from the parent of the layout root, the view the dialog wraps
            // the content in; setHideable false keeps the sheet from being swiped away.
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View)parent.getParent());
            behavior.setHideable(false);
            behavior.setPeekHeight(height);

            // dialog.findViewById only finds these views because setContentView ran first.
            TextView btn_cancel = dialog.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            TextView artist = dialog.findViewById(R.id.artist);
            artist.setText(name_artist);
            TextView btn_ok = dialog.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //сохраняем дебаты и выбранный пользователем вариант
                    try{
                        // debat_id and artist are parallel lists: entry i of artist is the item id
                        // picked in the debate at entry i of debat_id. When nothing was saved yet,
                        // getArrayList returns null and add throws, so the catch starts both lists
                        // with this vote alone.
                        ArrayList<String> debat_id = getArrayList("debat_id");
                        debat_id.add(id);
                        ArrayList<String> arrayList_artist = getArrayList("artist");
                        // A second vote on the same debate appends another pair; the load path
                        // uses the last match.
                        arrayList_artist.add(id_track.get(position));
                        saveArrayList(debat_id, "debat_id");
                        saveArrayList(arrayList_artist, "artist");
                    } catch (Exception e) {
                        ArrayList<String> debat_id = new ArrayList<>();
                        debat_id.add(id);
                        ArrayList<String> arrayList_artist = new ArrayList<>();
                        arrayList_artist.add(id_track.get(position));
                        saveArrayList(debat_id, "debat_id");
                        saveArrayList(arrayList_artist, "artist");
                    }
                    // id_select feeds the vote URL in SendDebats, so it must be set before
                    // execute.
                    id_select = id_track.get(position);
                    Log.e("id_select", id_select);
                    // Marks this item for the animated badge when the grid is rebuilt in result
                    // mode.
                    id_selected_debats = id_track.get(position);
                    // Session keeps the voted item and debate, so the next load of the same debate
                    // can go straight to results.
                    session.setselectdebats(String.valueOf(id_selected_debats));
                    session.setselectdebeid(deb_id_);
                    Log.e("deb_id_",deb_id_);
                    // Sends the vote; its result refreshes the percentages and switches the grid
                    // to result mode.
                    SendDebats sendDebats = new SendDebats();
                    sendDebats.execute();
                    dialog.dismiss();
                    //сообщение что пользователь проголосовал
                    Date date = new Date();
                    // Same pattern as the stop time in the debate JSON; on ParseException stopDate
                    // stays null.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    java.util.Date stopDate = null;
                    try {
                        stopDate = format.parse(dateStopVoting);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Log.e("dateStopVoting", String.valueOf(stopDate));

                    // Only month, day of month and hour are compared. v_1 is chosen in an earlier
                    // month, or in the same month when now plus one day is before the stop day, or
                    // equal to it at an earlier hour; otherwise v_2. Example: now day 4 at 10:00
                    // against stop day 5 at 12:00 gives 5 == 5 and 10 < 12, so v_1; at 13:00 it
                    // gives v_2.
                    if ((date.getMonth() == stopDate.getMonth() ? (date.getDate() + 1 < stopDate.getDate() ||
                            date.getDate() + 1 == stopDate.getDate() && date.getHours() < stopDate.getHours()) :
                            date.getMonth() < stopDate.getMonth())== true) {
                        final BottomSheetDialog dialog1 = new BottomSheetDialog(mContext, R.style.SheetDialog);
                        View view1 = inflater.inflate(R.layout.dialog_like_accept_v_1, null);
                        dialog1.setContentView(view1);
                        final RelativeLayout parent1 = view1.findViewById(R.id.parent);
                        BottomSheetBehavior<View> behavior1 = BottomSheetBehavior.from((View)parent1.getParent());
                        behavior1.setHideable(false);
                        behavior1.setPeekHeight(height);

                        TextView btn_ok1 = dialog1.findViewById(R.id.btn_ok);
                        btn_ok1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog1.dismiss();
                            }
                        });


                        dialog1.show();
                    }else{
                        // Built like the sheet above and differs only in the layout it inflates.
                        final BottomSheetDialog dialog1 = new BottomSheetDialog(mContext, R.style.SheetDialog);
                        View view1 = inflater.inflate(R.layout.dialog_like_accept_v_2, null);
                        dialog1.setContentView(view1);
                        final RelativeLayout parent1 = view1.findViewById(R.id.parent);
                        BottomSheetBehavior<View> behavior1 = BottomSheetBehavior.from((View)parent1.getParent());
                        behavior1.setHideable(false);
                        behavior1.setPeekHeight(height);

                        TextView btn_ok1 = dialog1.findViewById(R.id.btn_ok);
                        btn_ok1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog1.dismiss();
                            }
                        });


                        dialog1.show();
                    }

                }

            });

            dialog.show();
        }

        /**
         * Sends the vote as a GET whose path holds the debate id and the chosen item id, then
         * reloads the percentages from the response.
         */
        @SuppressLint("StaticFieldLeak")
        class SendDebats extends AsyncTask<String, Integer, String> {
            String resultJson = "";

            @Override
            protected String doInBackground(String... params) {
                //в переменной url - http-адрес получения json
                try {
                    // deb_id_ and id_select are read on the background thread; both are set on the
                    // UI thread before execute.
                    URL url = new URL("https://broadcast.example/api/vote/"+deb_id_+"/" + id_select+" ");

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setUseCaches(false);
                    conn.connect();
                    Log.e("obj", String.valueOf(url));
                    //читаем ответ
                    int responseCode = conn.getResponseCode();
                    Log.e("responseCode", String.valueOf(responseCode));
                    // On 200 the body lines are joined without line breaks, which JSON parsing
                    // does not need; any other status reads the error stream only for the log, so
                    // resultJson stays empty.
                    if (responseCode == HttpURLConnection.HTTP_OK){
                        StringBuffer buffer = new StringBuffer();
                        InputStream stream = conn.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                        String row = "";
                        while ((row = br.readLine()) != null) {
                            buffer.append(row);
                        }
                        resultJson = buffer.toString();

                    }else{
                        String buf = "";
                        StringBuilder builder = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        while ((buf = br.readLine()) != null) {
                            builder.append(buf + "\n");
                        }
                        Log.e("buf", String.valueOf(builder));


                    }
                    // Releases the connection and the readers on its streams.
                    conn.disconnect();


                } catch (Exception e) {
                    // Any exception in the request also leaves resultJson empty, and onPostExecute
                    // then fails to parse it.
                    e.printStackTrace();
                }
                return resultJson;
            }
            @Override
            protected void onPostExecute(String strJson) {
                // The vote time is saved as Date.toString text whether or not the request
                // succeeded; LoadInfoPrograms reads it back with new Date(String) to decide
                // whether to show results.
                @SuppressLint("SimpleDateFormat") Date date = new  Date();
                session.setdatedebats(String.valueOf(date));
                // Парсинг json
                JSONArray itemsJson = null;
                try {
                    // Percentages are matched to items by position, so the response must list
                    // voteItems in the same order as id_track. If the JSON cannot be read up to
                    // the array, the clear is skipped and the old percentages stay.
                    JSONObject json = new JSONObject(strJson);
                    itemsJson = json.getJSONArray("voteItems");
                    // replace the previous percentages with the fresh ones
                    voteCount_track.clear();
                    for (int i = 0; i < itemsJson.length(); i++) {
                        JSONObject object = itemsJson.getJSONObject(i);
                        voteCount_track.add(String.valueOf(object.getInt("percent")));
                    }

                } catch (JSONException e) { e.printStackTrace(); }


                // Rebuilds the grid in result mode sorted by percent, even when parsing failed.
                RefreshGrid refreshGrid = new RefreshGrid();

                refreshGrid.execute();



            }
        }


    }

    //проиграть видео
    @SuppressLint("StaticFieldLeak")
    class VideoPlay extends AsyncTask<String, Integer, String> {
        /**
         * Does no background work; it only defers onPostExecute to the UI thread, where the video
         * of item position_video is loaded into the WebView.
         */
        String resultJson = "";
        @Override
        protected String doInBackground(String... params) {
            return resultJson;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute(final String strJson) {
            Log.e("id_selected_debats", String.valueOf(id_selected_debats));
            // web_rel overlays the list; the catch below and the close handler hide it again.
            final RelativeLayout web_rel = view.findViewById(R.id.web_rel);
            web_rel.setVisibility(View.VISIBLE);
            // A one-element array lets the anonymous WebViewClient change the flag, since captured
            // locals must be effectively final.
            final boolean[] firstLoad = {true};
            try {
                // An index out of range or a code without a usable address throws into the catch,
                // which restores the list view.
                String video_code = code_track.get(position_video);
                Log.e("code", video_code);
                String code_https = "";
                char[] chars = video_code.toCharArray();
                // Rewrites a "//" address that has no ":" before it to start with "https:". The
                // last "//" found decides code_https, and code_https stays empty if there is none.
                for (int i = 0; i < chars.length - 1; i++) {
                    if (String.valueOf(chars[i]).equals("/") && String.valueOf(chars[i + 1]).equals("/")) {
                        if (String.valueOf(chars[i - 1]).equals(":")) {
                            code_https = video_code;
                        } else {
                            code_https = video_code.substring(0, i) + "https:" + video_code.substring(i, video_code.length());
                        }
                    }
                }
                // Replaces the character at index 7 with an id attribute. Example: <iframe
                // src="//x/v"> becomes https-prefixed above, then the space after <iframe at index
                // 7 is replaced, giving <iframe id="iframeID" src=...>. An empty code_https makes
                // substring throw into the catch.
                String code = code_https.substring(0, 7) + " id=\"iframeID\" " + code_https.substring(8, code_https.length());
                Log.e("s1", code);
                // escaped so the code stays inside the JavaScript string literal
                final String code_escaped = code.replace("\\", "\\\\").replace("'", "\\'");
                final WebView myWebView = view.findViewById(R.id.video_track);
                // For the later javascript: call to work, the asset page must define a function
                // initIMG that takes the iframe markup.
                myWebView.loadUrl("file:///android_asset/video.html");
                myWebView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        // Stops initIMG from running again on later page loads, such as
                        // about:blank when the player is closed.
                        if (firstLoad[0]) {
                            // Call initIMG once with the prepared iframe code
                            myWebView.loadUrl("javascript:initIMG('" + code_escaped + "');");
                            firstLoad[0] = false;
                        }
                    }
                });
                final ScrollView scroll_view = view.findViewById(R.id.scroll_view);
                LinearLayout touch_lin = view.findViewById(R.id.touch_lin);
                // Tapping touch_lin closes the player: about:blank replaces the page, then the
                // list and navigation come back.
                touch_lin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myWebView.loadUrl("about:blank");
                        scroll_view.setVisibility(View.VISIBLE);
                        navigation.setVisibility(View.VISIBLE);
                        web_rel.setVisibility(View.GONE);

                    }
                });
                // JavaScript must be enabled for the javascript: call to initIMG to run.
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.getSettings().setBuiltInZoomControls(false);
                myWebView.getSettings().setDisplayZoomControls(false);
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                navigation.setVisibility(View.GONE);
                scroll_view.setVisibility(View.GONE);
                // Stops EtherFragment's player before the video is shown.
                EtherFragment.player.stop(true);
            } catch (Exception e) {
                // Puts back the state the screen had before the overlay was shown.
                web_rel.setVisibility(View.GONE);
                view.findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                navigation.setVisibility(View.VISIBLE);
            }    }
    }


    //загрузка json грида
    @SuppressLint("StaticFieldLeak")
    class LoadInfoPrograms extends AsyncTask<String, Integer, String> {
        /**
         * Loads the current debate by deb_id_, which LoadInfoProgramsid sets before starting this
         * task; its result fills the lists and picks voting or result mode.
         */
        String resultJson = "";
        @Override
        protected String doInBackground(String... params) {
            //в переменной url - http-адрес получения json
            try {
                // Same GET and read pattern as the other tasks: an empty string comes back on any
                // non-200 status or failure.
                URL url = new URL("https://broadcast.example/api/vote/"+deb_id_+".json");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setUseCaches(false);
                conn.connect();

                //читаем ответ
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK){
                    StringBuffer buffer = new StringBuffer();
                    InputStream stream = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                    String row = "";
                    while ((row = br.readLine()) != null) {
                        buffer.append(row);
                    }
                    resultJson = buffer.toString();

                }else{
                    String buf = "";
                    StringBuilder builder = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    while ((buf = br.readLine()) != null) {
                        builder.append(buf + "\n");
                    }
                }
                // Releases the connection and the readers on its streams.
                conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultJson;
        }
        @Override
        protected void onPostExecute(final String strJson) {
            // New lists on each load; adapters built earlier keep the old ones.
            img= new ArrayList<>();
            title_track= new ArrayList<>();
            id_track= new ArrayList<>();
            video_track= new ArrayList<>();
            voteCount_track = new ArrayList<>();
            code_track = new ArrayList<>();
            // true means a normal load; false means the user voted on this debate recently, so the
            // grid goes straight to results with the stored choice.
            Boolean deb_refresh = true;
            @SuppressLint("SimpleDateFormat")
            Date date = new Date();
            try {
                // Only a vote saved for this same debate can skip the normal load. When another
                // debate was voted on, its id and choice move to the old-debate keys that the
                // old_debats button reads.
                String select_deb_id = session.getselectdebeid();
                if(select_deb_id.equals(deb_id_)){
                    Date date1 = new Date(session.getdatedebats());
                    // Counts the vote as recent when now is in a later year or month, on or before
                    // the saved day of month, or on the next day with hour and minute both no
                    // later than saved. Example: vote on day 4 at 10:00, now day 5 at 09:00 gives
                    // 5 <= 5 with 9 <= 10 and 0 <= 0, so results; at 11:00 it loads normally.
                    if(date.getYear() > date1.getYear() ||
                            date.getMonth() > date1.getMonth() ||
                            date.getDate() <= date1.getDate() + 1 && (date.getDate() != date1.getDate() + 1 ||
                                    date.getHours() <= date1.getHours() && date.getMinutes() <= date1.getMinutes())){
                        deb_refresh = false;
                    }else {
                        deb_refresh = true;
                    }
                }else{
                    session.set_old_deb(select_deb_id);
                    session.set_old_deb_select(session.getselectdebats());
                    deb_refresh = true;
                }
            }catch (Exception err){
                // A missing id or a saved date that new Date(String) cannot parse throws, and any
                // failure here falls back to a normal load.
                deb_refresh = true;
            }
            if(deb_refresh){
                try {
                    // An empty or invalid body throws JSONException here, and nothing is shown.
                    JSONObject json = new JSONObject(strJson);
                    boolean voting_open = false;
                    try {
                        dateStopVoting = json.getString("dateStopVoting");
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Date stopDate = format.parse(dateStopVoting);
                        // Voting counts as open when now is in an earlier calendar year than
                        // dateStopVoting, or in the same one and earlier by month, day of month or
                        // hour. For example, day 5 at 14:00 against day 5 at 18:00 is open. A
                        // missing key or a parse failure lands in the catch and closes voting.
                        boolean  before_stop = date.getYear() < stopDate.getYear() || (date.getYear() == stopDate.getYear() &&
                                (date.getMonth() < stopDate.getMonth() ||
                                (date.getMonth() == stopDate.getMonth() ? (date.getDate() < stopDate.getDate() ||
                                        date.getDate() == stopDate.getDate() && date.getHours() < stopDate.getHours()) : false)));
                        if(before_stop){
                            voting_open = true;
                        }else{
                            voting_open = false;
                        }
                    } catch (Exception e) {
                        Log.e("Exception", String.valueOf(e));
                        voting_open = false;
                    }
                    // image and its main entry are required; a missing key ends the whole load in
                    // the outer JSONException catch.
                    JSONObject object = json.getJSONObject("image");

                    String img_main = object.getString("main");
                    String  img_url = "";
                    // org.json returns the text "null" for a JSON null, so an empty or null main
                    // falls back to main2x; both are paths appended to the site root.
                    if(img_main.length() == 0 || img_main.equals("null")){
                        String img_main2x = object.getString("main2x");
                        img_url = "https://broadcast.example" + img_main2x;
                    }else{
                        img_url = "https://broadcast.example" + img_main;                    }
                    ImageView preview_debat = view.findViewById(R.id.preview_debat);
                    Glide.with(context).load(img_url).into(preview_debat);
                    // Text setup is optional: any failure inside is ignored and the load goes on.
                    try{
                        TextView text = view.findViewById(R.id.text);
                        text.setText(json.getString("text"));
                        int lineCount = text.getLineCount();
                        final TextView more_reading = view.findViewById(R.id.more_reading);
                        // Five or more lines show the more_reading button, which resizes view_text
                        // to wrap its content when tapped; shorter text gets wrap content with a
                        // 16 dp bottom margin at once.
                        if(lineCount >= 5){
                            more_reading.setVisibility(View.VISIBLE);
                        }else{
                            LinearLayout view_text = view.findViewById(R.id.view_text);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0,0,0, dpToPx(16));
                            view_text.setLayoutParams(params);
                        }
                        final LinearLayout view_text = view.findViewById(R.id.view_text);
                        more_reading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                view_text.setLayoutParams(params);
                                more_reading.setVisibility(View.GONE);

                            }
                        });
                    }catch(Exception err){}
                    // Items are read only while voting is open; after the stop, lin_1_ is hidden,
                    // lin_2_ is shown and the lists stay empty.
                    if(voting_open){
                        JSONArray mainObject = json.getJSONArray("voteItems");
                        for(int i = 0; i < mainObject.length(); i++){
                            JSONObject object1 = mainObject.getJSONObject(i);
                            JSONObject object2 = object1.getJSONObject("image");
                            String all_img = object2.getString("main");
                            // Same main or main2x fallback as the debate image.
                            if(all_img.length() == 0 || all_img.equals("null")){
                                String img_main2x = object2.getString("main2x");
                                img.add("https://broadcast.example" + img_main2x);
                            }else{
                                img.add("https://broadcast.example" + all_img);
                            }

                            // A missing id, videoCode or title throws JSONException and ends the
                            // load, with the lists holding only the earlier items.
                            id_track.add(object1.getString("id"));
                            // A missing or non-integer percent is stored as "-", which counts as 0
                            // when sorting and shows the second icon in result mode.
                            try{voteCount_track.add(String.valueOf((object1.getInt("percent"))));}catch (Exception err){voteCount_track.add("-");}
                            code_track.add(object1.getString("videoCode"));
                            title_track.add(object1.getString("title"));
                        }
                        try{
                            // Looks for this debate in the saved vote lists; the last matching
                            // entry wins, and its artist entry becomes the highlighted id. When
                            // nothing was saved, size() on null throws and the catch shows the
                            // voting grid.
                            ArrayList<String> debat_id = getArrayList("debat_id");
                            ArrayList<String> arrayList_artist = getArrayList("artist");
                            if(debat_id.size()>0){
                                for(int i1 = 0; i1 < debat_id.size(); i1++){
                                    if(debat_id.get(i1).equals(id)){
                                        debat_active = false;
                                        id_selected_debats = arrayList_artist.get(i1);
                                    }
                                }
                                // A saved vote for this debate opens results at once; otherwise
                                // the voting grid.
                                if(debat_active){
                                    SendGrid();
                                }else{
                                    RefreshGrid refreshGrid = new RefreshGrid();
                                    refreshGrid.execute();
                                }
                            }else{
                                SendGrid();
                            }

                        }catch (Exception e){
                            SendGrid();
                        }
                    }else{
                        LinearLayout lin_1_ = view.findViewById(R.id.lin_1_);
                        lin_1_.setVisibility(View.GONE);
                        LinearLayout lin_2_ = view.findViewById(R.id.lin_2_);
                        lin_2_.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }else{
                // Recent vote on this debate: the same parsing fills the lists, but the grid
                // always opens in result mode with the choice stored in Session. Any failure here
                // is ignored, and RefreshGrid still runs with whatever was added.
                try {
                    JSONObject json = new JSONObject(strJson);
                    boolean voting_open = false;
                    try {
                        dateStopVoting = json.getString("dateStopVoting");
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Date stopDate = format.parse(dateStopVoting);
                        // Same open-voting rule as in the normal load branch.
                        boolean  before_stop = date.getYear() < stopDate.getYear() || (date.getYear() == stopDate.getYear() &&
                                (date.getMonth() < stopDate.getMonth() ||
                                (date.getMonth() == stopDate.getMonth() ? (date.getDate() < stopDate.getDate() ||
                                        date.getDate() == stopDate.getDate() && date.getHours() < stopDate.getHours()) : false)));
                        if(before_stop){
                            voting_open = true;
                        }else{
                            voting_open = false;
                        }
                    } catch (Exception e) {
                        Log.e("Exception", String.valueOf(e));
                        voting_open = false;
                    }
                    JSONObject object = json.getJSONObject("image");

                    String img_main = object.getString("main");
                    String  img_url = "";
                    if(img_main.length() == 0 || img_main.equals("null")){
                        String img_main2x = object.getString("main2x");
                        img_url = "https://broadcast.example" + img_main2x;
                    }else{
                        img_url = "https://broadcast.example" + img_main;                    }
                    ImageView preview_debat = view.findViewById(R.id.preview_debat);
                    Glide.with(context).load(img_url).into(preview_debat);
                    try{
                        TextView text = view.findViewById(R.id.text);
                        text.setText(json.getString("text"));
                        int lineCount = text.getLineCount();
                        final TextView more_reading = view.findViewById(R.id.more_reading);
                        if(lineCount >= 5){
                            more_reading.setVisibility(View.VISIBLE);
                        }else{
                            LinearLayout view_text = view.findViewById(R.id.view_text);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0,0,0, dpToPx(16));
                            view_text.setLayoutParams(params);
                        }
                        final LinearLayout view_text = view.findViewById(R.id.view_text);
                        more_reading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                view_text.setLayoutParams(params);
                                more_reading.setVisibility(View.GONE);

                            }
                        });
                    }catch(Exception err){}
                    if(voting_open){
                        JSONArray mainObject = json.getJSONArray("voteItems");
                        for(int i = 0; i < mainObject.length(); i++){
                            JSONObject object1 = mainObject.getJSONObject(i);
                            JSONObject object2 = object1.getJSONObject("image");
                            String all_img = object2.getString("main");
                            if(all_img.length() == 0 || all_img.equals("null")){
                                String img_main2x = object2.getString("main2x");
                                img.add("https://broadcast.example" + img_main2x);
                            }else{
                                img.add("https://broadcast.example" + all_img);
                            }
                            id_track.add(object1.getString("id"));
                            try{voteCount_track.add(String.valueOf((object1.getInt("percent"))));}catch (Exception err){voteCount_track.add("-");}
                            code_track.add(object1.getString("videoCode"));
                            Log.e("this", String.valueOf(object1.getString("videoCode")));
                            title_track.add(object1.getString("title"));
                        }
                    }else{
                        LinearLayout lin_1_ = view.findViewById(R.id.lin_1_);
                        lin_1_.setVisibility(View.GONE);
                        LinearLayout lin_2_ = view.findViewById(R.id.lin_2_);
                        lin_2_.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }

                // In this branch the Session value, not the debat_id list, picks the highlighted
                // cell.
                id_selected_debats = session.getselectdebats();
                RefreshGrid refreshGrid = new RefreshGrid();
                refreshGrid.execute();
            }
        }
    }

    //обновление грида
    @SuppressLint("StaticFieldLeak")
    class RefreshGrid extends AsyncTask<String, Integer, String> {
        /**
         * Does no background work; onPostExecute rebuilds the grid in result mode, ordered by
         * percent from high to low, and sets the section heading.
         */
        String resultJson = "";
        @Override
        protected String doInBackground(String... params) {
            return resultJson;
        }

        @Override
        protected void onPostExecute(final String strJson) {
            TextView title_debats_result = view.findViewById(R.id.title_debats_result);
            title_debats_result.setText("Пользователи проголосовали за:");
            MyGridView gridView = view.findViewById(R.id.grid_debats);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            width = (width - dpToPx(48)) / (2);
            int height = metrics.heightPixels;
            // Column 0 is the percent and column 1 the id, as in SendGrid; an id that is not a
            // decimal integer throws here.
            track_sort = new int[id_track.size()][2];
            for(int i = 0; i < (id_track.size()); i++){
                try{
                    track_sort[i][0] = (Integer.parseInt(voteCount_track.get(i)));
                }catch(Exception err){
                    track_sort[i][0] = 0;
                }
                track_sort[i][1] = (Integer.parseInt(id_track.get(i)));
            }
            // Arrays.sort on objects is stable, so equal percents keep server order before the
            // reverse read below.
            Arrays.sort(track_sort, new Comparator<int[]>() {
                @Override
                public int compare(int[] o1, int[] o2) {
                    return Integer.compare(o1[0], o2[0]);
                }
            });
            int len = 0;
            sort_mass = new String[id_track.size()];
            // Reading from the last row puts the highest percent first. Example: percents 30, 50,
            // 20 for ids 7, 8, 9 sort to (20,9), (30,7), (50,8), so sort_mass becomes 8, 7, 9.
            for(int i = id_track.size() - 1; i >= 0; i--){
                sort_mass[len] =  String.valueOf((track_sort[i][1]));
                len = len + 1;
            }
            // check false hides the like buttons; id_selected_debats picks the cell with the
            // animated badge.
            Debats_Grid_Adapter debats_grid_adapter =  new Debats_Grid_Adapter(context, width, img, title_track,video_track, height,id_track, id, voteCount_track, false, id_selected_debats);
            gridView.setAdapter(debats_grid_adapter);
        }
    }

    /**
     * Wrapper over the default shared preferences. commit writes synchronously on the calling
     * thread, and each getter returns an empty string for a missing key.
     */
    public class Session {
        private SharedPreferences prefs;
        public Session(Context cntx) {
            prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
        }
        /**
         * Holds the vote time as Date.toString text, written by SendDebats.
         */
        public void setdatedebats(String date) {
            prefs.edit().putString("datedebats", date).commit();
        }
        public String getdatedebats() {
            return prefs.getString("datedebats", "");
        }
        /**
         * Item id of the last vote.
         */
        public void setselectdebats(String id) {
            prefs.edit().putString("selectdebats", id).commit();
        }
        public String getselectdebats() {
            return prefs.getString("selectdebats", "");
        }
        /**
         * Debate id of the last vote; the setter and getter must use the same key literal.
         */
        public void setselectdebeid(String id) {
            prefs.edit().putString("selectdeb\u0435id", id).commit();
        }
        public String getselectdebeid() {
            return prefs.getString("selectdeb\u0435id", "");
        }
        /**
         * Previous debate id and the choice made in it, copied over when a different debate loads;
         * the old_debats button passes that choice to Old_Debats only when this id matches.
         */
        public void set_old_deb(String name) {
            prefs.edit().putString("_old_deb", name).commit();
        }
        public String get_old_deb() {
            return prefs.getString("_old_deb", "");
        }
        public void set_old_deb_select(String name) {
            prefs.edit().putString("_old_deb_select", name).commit();
        }
        public String get_old_deb_select() {
            return prefs.getString("_old_deb_select", "");
        }
    }
    //Функция перевода dp в px
    private int dpToPx(int dp)
    {
        // Uses the system display density and truncates toward zero; with density 2.75, 16 dp is
        // 44 px and 20 dp is 55 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
    //Получение id дебатов
    @SuppressLint("StaticFieldLeak")
    class LoadInfoProgramsid extends AsyncTask<String, Integer, String> {
        /**
         * Fetches the list of debates; its result sets the current and previous debate ids and
         * then starts LoadInfoPrograms, so nothing else loads if this step fails.
         */
        String resultJson = "";
        @Override
        protected String doInBackground(String... params) {
            //в переменной url - http-адрес получения json
            try {
                URL url = new URL("https://broadcast.example/api/vote.json");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setUseCaches(false);
                conn.connect();
                //читаем ответ
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK){
                    StringBuffer buffer = new StringBuffer();
                    InputStream stream = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                    String row = "";
                    while ((row = br.readLine()) != null) {
                        buffer.append(row);
                    }
                    resultJson = buffer.toString();

                }else{
                    String buf = "";
                    StringBuilder builder = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    while ((buf = br.readLine()) != null) {
                        builder.append(buf + "\n");
                    }
                }
                // Releases the connection and the readers on its streams.
                conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultJson;
        }
        @Override
        protected void onPostExecute(final String strJson) {
            // Парсинг json
            try {
                // The array must have at least two objects with integer ids: index 0 is the
                // current debate, index 1 the previous one. With fewer, getJSONObject throws
                // before the button listener is set, and LoadInfoPrograms never starts.
                JSONArray json = new JSONArray(strJson);
                JSONObject myJson = json.getJSONObject(0);
                deb_id_ = String.valueOf(myJson.getInt("id"));
                // id and deb_id_ hold the same value; the saved vote lists use id and the request
                // URLs use deb_id_.
                id = deb_id_;
                JSONObject myJson2 = json.getJSONObject(1);
                old_deb_id_ = String.valueOf(myJson2.getInt("id"));
                TextView old_debats = view.findViewById(R.id.old_debats);
                old_debats.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // When the previous debate is the one whose vote moved to the old
                            // keys, Old_Debats gets that choice; otherwise, or on any failure, it
                            // gets "-1".
                            if(old_deb_id_.equals(session.get_old_deb())){
                                Intent next_activity = new Intent(context, Old_Debats.class);
                                next_activity.putExtra("old_deb_id_", old_deb_id_);
                                next_activity.putExtra("old_deb_id_select", session.get_old_deb_select());
                                startActivity(next_activity);
                            }else{
                                Intent next_activity = new Intent(context, Old_Debats.class);
                                next_activity.putExtra("old_deb_id_", old_deb_id_);
                                next_activity.putExtra("old_deb_id_select", "-1");
                                startActivity(next_activity);
                            }

                        }catch (Exception err){
                            Intent next_activity = new Intent(context, Old_Debats.class);
                            next_activity.putExtra("old_deb_id_", old_deb_id_);
                            next_activity.putExtra("old_deb_id_select", "-1");
                            startActivity(next_activity);
                        }
                    }
                });
                LoadInfoPrograms loadInfoPrograms = new LoadInfoPrograms();
                loadInfoPrograms.execute();
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

}
