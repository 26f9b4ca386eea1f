/*
 * Lets a scrollable EditText keep its own drag while it sits inside a scrolling parent.
 */
package cn.mivevex.doctor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Multi-line EditText inside a ScrollView: while its text can scroll, the drag scrolls the text
 * instead of the outer ScrollView.
 */
public class ScrollEditText extends EditText {

    public ScrollEditText(Context context) {
        super(context);
    }

    public ScrollEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null) {
            // While the text can scroll either way, the parent is told not to intercept the
            // gesture. On lift or cancel, or when all the text fits, interception is allowed again
            // so the parent can scroll.
            boolean canScroll = canScrollVertically(1) || canScrollVertically(-1);
            int action = event.getAction();
            getParent().requestDisallowInterceptTouchEvent(canScroll
                    && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        return super.onTouchEvent(event);
    }
}
