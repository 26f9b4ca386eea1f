package cn.mivevex.doctor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Full-height ListView inside a row of another list. It takes no touches itself, so a tap on it
 * falls through to the outer row and that row's item click still fires.
 */
public class OnClickInnerListView extends ListView {

    public OnClickInnerListView(Context context) {
        super(context);
        setFocusable(false);
    }

    public OnClickInnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }

    public OnClickInnerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
