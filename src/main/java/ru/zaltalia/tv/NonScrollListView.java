package ru.zaltalia.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {
    public NonScrollListView(final Context context) {
        super(context);
    }

    public NonScrollListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The largest AT_MOST height makes the list measure every row instead of a single screen.
        int maxHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, maxHeightSpec);
        final ViewGroup.LayoutParams params = this.getLayoutParams();
        // The full content height is saved in the layout params, which the parent reads on its
        // next measure pass.
        params.height = this.getMeasuredHeight();
        // This pass is measured again against the same largest AT_MOST height, so the list keeps
        // every row whatever spec the parent passed.
        super.onMeasure(widthMeasureSpec, maxHeightSpec);
    }
}
