/*
 * Binds program rows from parallel title, id and image lists by position; tapping a row opens
 * Program_Info with the row's "title" and "id" extras. Images are stored as paths, which are
 * prefixed with a fixed https origin before Glide loads them. The id and image lists must be at
 * least as long as the titles list.
 */
package ru.zaltalia.tv;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Adapter for a program grid that reads three parallel lists by position, in which titles set the
 * row count and text.
 */
public class List_Programs_Adapter extends BaseAdapter {
    private Context mContext;
    public ArrayList<String> title_programs;
    public ArrayList<String> id_programs;
    public ArrayList<String> img_programs;

    private final LayoutInflater inflater;

    public List_Programs_Adapter(Context c, ArrayList<String> title_programs, ArrayList<String> id_programs, ArrayList<String> img_programs) {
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
        // The position doubles as the item id, so the id follows the row's place rather than the
        // program.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;

            // convertView is not reused; each call inflates a new program_grid row.
            rowView = inflater.inflate (R.layout.program_grid, parent, false);

            TextView textView = rowView.findViewById(R.id.title);
            textView.setText(title_programs.get(position));

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Program_Info.class);
                // Both extras are read from the lists when the row is tapped, not when it is
                // bound.
                intent.putExtra("title", title_programs.get(position));
                intent.putExtra("id", id_programs.get(position));
                mContext.startActivity(intent);
            }
        });

        ImageView imageView = rowView.findViewById(R.id.preview);
        // The stored path is appended directly to the origin with no separator, so it must begin
        // with a slash; for example, "/img/a.jpg" becomes the origin followed by "/img/a.jpg".
        Glide.with(mContext).load("https://zaltalia.ru" + img_programs.get(position)).into(imageView);

        return rowView;
    }
}
