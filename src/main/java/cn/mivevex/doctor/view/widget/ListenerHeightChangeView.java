package cn.mivevex.doctor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that reports the soft keyboard: when its height shrinks the keyboard is shown
 * (state 1), otherwise it is hidden (state 0). The first layout also reports 0.
 */
public class ListenerHeightChangeView extends RelativeLayout {

    public interface KeyBoradStateListener {
        void stateChange(int state);
    }

    private KeyBoradStateListener listener;

    public ListenerHeightChangeView(Context context) {
        super(context);
    }

    public ListenerHeightChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerHeightChangeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setKeyBordStateListener(KeyBoradStateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null && h != oldh) {
            listener.stateChange(oldh != 0 && h < oldh ? 1 : 0);
        }
    }
}
