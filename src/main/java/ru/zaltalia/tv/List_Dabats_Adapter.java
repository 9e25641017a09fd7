/*
 * Feeds a list or grid from three parallel lists read by row position. The titles list sets the
 * row count and the row text, the image list holds URLs that Glide loads into the preview, and the
 * id list supplies the "id" extra for Debats_Info when a row is tapped. The id and image lists
 * must be at least as long as the titles list, or binding or tapping a row fails with an index
 * error.
 */
package ru.zaltalia.tv;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The adapter's only state is the three lists and the inflater taken from the context at
 * construction.
 */
public class List_Dabats_Adapter extends BaseAdapter {
    private Context mContext;
    public ArrayList<String> title_programs;
    public ArrayList<String> id_programs;
    public ArrayList<String> img_programs;

    private final LayoutInflater inflater;

    /**
     * The caller's lists are stored by reference, so changes made to them afterwards show up once
     * the adapter is told its data changed.
     */
    public List_Dabats_Adapter(Context c, ArrayList<String> title_programs, ArrayList<String> id_programs, ArrayList<String> img_programs) {
        mContext = c;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.title_programs = title_programs;
        this.id_programs = id_programs;
        this.img_programs = img_programs;
    }

    @Override
    public int getCount() {
        return title_programs.size();
    }

    @Override
    public Object getItem(int i) {
        return title_programs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so ids shift when items are inserted or removed.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;

        // A new row is inflated on every call and convertView is ignored, so scrolling creates
        // fresh views each time.
        rowView = inflater.inflate (R.layout.debats_grid, parent, false);

        TextView textView = rowView.findViewById(R.id.title);
        textView.setText(title_programs.get(position));

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Debats_Info.class);
                // The position is captured when the row is bound, so the id is read from the list
                // only at tap time.
                intent.putExtra("id", id_programs.get(position));
                mContext.startActivity(intent);
            }
        });

        ImageView imageView = rowView.findViewById(R.id.preview);

        // Every bind logs the image URL at error level under the tag "URL".
        Log.e("URL",img_programs.get(position));
        Glide.with(mContext).load(img_programs.get(position)).into(imageView);

        return rowView;
    }
}
