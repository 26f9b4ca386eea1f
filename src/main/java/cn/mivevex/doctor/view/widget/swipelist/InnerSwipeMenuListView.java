/*
 * Measures the swipe list against a very large AT_MOST height, so it reports the full height of
 * all its rows and can sit inside a scrolling parent that gives it unbounded height.
 */
package cn.mivevex.doctor.view.widget.swipelist;

import android.content.Context;
import android.util.AttributeSet;

/**
 * SwipeMenuListView that shows all its rows, for use inside a ScrollView.
 */
public class InnerSwipeMenuListView extends SwipeMenuListView {

    public InnerSwipeMenuListView(Context context) {
        super(context);
    }

    public InnerSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InnerSwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting MAX_VALUE right by two keeps the size within the 30 bits a MeasureSpec holds
        // for size, because the top two bits carry the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
