/*
 * Shows the info_fragment layout and makes its privacy-policy row start the Policy_Privacy
 * activity. newInstance saves the passed context in a static field shared by every instance and
 * returns a new fragment; the click handler uses the attached activity instead of that field.
 */
package ru.zaltalia.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class InfoFragment extends Fragment {
    public ArrayList<String> title_programs;
    public ArrayList<String> img_programs;
    public ArrayList<String> id_programs;

    private View view;
    private static Context context;

    public static Fragment newInstance(Context contextt) {
        // The field is static, so each call replaces the context seen by every instance, including
        // ones created earlier.
        context = contextt;
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.info_fragment, container, false);

        RelativeLayout privatePolicy = view.findViewById(R.id.privatepolicy);
        privatePolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent uses the activity the fragment is attached to, so a fragment the
                // system recreated without newInstance opens it too.
                Intent intent = new Intent(getActivity(), Policy_Privacy.class);
                startActivity(intent);
            }
        });

        return view;
    }

    private int dpToPx(int dp) {
        // Uses the system display density and truncates toward zero; for example, 10 dp at density
        // 1.5 gives 15 px, and 3 dp at 1.5 gives 4 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
