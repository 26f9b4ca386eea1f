package cn.mivevex.doctor.view.widget.swipelist;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons behind one row, in the order they were added (that order is the menu index).
 */
public class SwipeMenu {
    private final Context mContext;
    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
