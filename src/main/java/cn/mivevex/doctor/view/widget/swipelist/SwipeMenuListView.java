/*
 * Lets each list row slide left to uncover buttons laid out past its right edge, and drives that
 * slide from the list's own touch dispatch. setAdapter wraps the caller's adapter, so each view
 * the list gets is a SwipeRow, and each SwipeRow asks the current SwipeMenuCreator for its buttons
 * once. dispatchTouchEvent follows one gesture at a time in shared fields: it takes over
 * horizontal drags on rows that have buttons and snaps the row open or shut on release. mOpenRow
 * is the single row left open. It is cleared by a touch outside its buttons, by a button tap that
 * does not keep it open, or when the adapter reuses that row.
 */
package cn.mivevex.doctor.view.widget.swipelist;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * ListView whose rows can be swiped left to reveal menu buttons built by a SwipeMenuCreator.
 * A tap on a button calls OnMenuItemClickListener with the row position and the button index;
 * returning false closes the row again. Touching elsewhere while a row is open closes it.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Returning true keeps the row open after the tap. Returning false, or having no listener set,
     * slides the row shut.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Distance in pixels the finger must move across before a drag counts as a swipe. Each
     * constructor reads it from the platform configuration.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * The row's scroll offset at ACTION_DOWN, so a drag on an already open row goes on from its
     * open offset instead of jumping back to zero.
     */
    private int mStartOffset;
    /**
     * True once the gesture is taken as a swipe. From then on the list only gets the cancel sent
     * to it.
     */
    private boolean mSwiping;
    /** The gesture only closed an open row; the list ignores the rest of it. */
    private boolean mEatGesture;
    /**
     * Row under the finger at ACTION_DOWN. It is null when the point is on no row or the child
     * there is not a SwipeRow.
     */
    private SwipeRow mTouchRow;
    /**
     * Row left fully open after a swipe. There is at most one, because any down outside its
     * buttons closes it first.
     */
    private SwipeRow mOpenRow;

    public SwipeMenuListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter goes straight through, because MenuAdapter calls into its wrapped adapter
        // from every method.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mDownY = y;
            mSwiping = false;
            mEatGesture = false;
            int position = pointToPosition((int) x, (int) y);
            // pointToPosition gives an adapter position, but getChildAt counts only visible
            // children, so the first visible position is subtracted. For example, position 12 with
            // 10 first visible is child 2.
            View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            mTouchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
            // The down is kept only when it lands on the open row at or right of its content's
            // visible edge, that is, on the buttons. For a row 400 wide scrolled 120 open, x must
            // be at least 280.
            if (mOpenRow != null && !(mOpenRow == mTouchRow && x >= mOpenRow.getWidth() - mOpenRow.getScrollX())) {
                // A touch outside the open row's buttons just closes it.
                mOpenRow.scrollTo(0, 0);
                mOpenRow = null;
                mEatGesture = true;
                // Returning true without calling super keeps the list from seeing this down, so
                // the tap that closes a menu neither clicks nor scrolls anything.
                return true;
            }
            // A down on an open row's buttons starts from the open offset, so a drag there slides
            // the row back rather than jumping.
            mStartOffset = mTouchRow == null ? 0 : mTouchRow.getScrollX();
            break;
        case MotionEvent.ACTION_MOVE:
            if (mEatGesture) {
                return true;
            }
            // A swipe starts only on a row with buttons, once the finger passes the slop and moves
            // more across than up or down. Vertical drags therefore still scroll the list.
            if (!mSwiping && mTouchRow != null && mTouchRow.getMenuWidth() > 0
                    && Math.abs(x - mDownX) > mTouchSlop && Math.abs(x - mDownX) > Math.abs(y - mDownY)) {
                mSwiping = true;
                if (getParent() != null) {
                    // Stops a scrolling parent, such as a ScrollView, from taking over the rest of
                    // this drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Stop the press, click or scroll the list and the row had started.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (mSwiping) {
                // Dragging left grows the offset. Starting closed at 0 with the finger 60 px left
                // of the down point gives 60. The clamp keeps the offset between 0 and the menu
                // width, for example 0 to 240 for two 120-px buttons.
                int offset = mStartOffset + (int) (mDownX - x);
                mTouchRow.scrollTo(Math.max(0, Math.min(mTouchRow.getMenuWidth(), offset)), 0);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mEatGesture) {
                return true;
            }
            if (mSwiping) {
                mSwiping = false;
                // Release snaps to the nearer end. With a 240-px menu, an offset of 121 opens it
                // fully and 120 closes it.
                if (mTouchRow.getScrollX() > mTouchRow.getMenuWidth() / 2) {
                    mTouchRow.scrollTo(mTouchRow.getMenuWidth(), 0);
                    // Only a row that has snapped fully open is remembered, so after a closed
                    // swipe the next down skips the close branch.
                    mOpenRow = mTouchRow;
                } else {
                    mTouchRow.scrollTo(0, 0);
                }
                // The up is consumed so the end of a swipe never reaches the list as a row click.
                return true;
            }
            break;
        }
        // Events not claimed above reach the list as usual, including the down of a possible
        // swipe, so taps and vertical scrolling keep working.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A list row: the adapter's view across the full width, with the menu buttons laid out just
     * past its right edge; scrolling the row left shows them.
     */
    private class SwipeRow extends ViewGroup {
        final View content;
        final SwipeMenu menu;
        final LinearLayout menuView;
        /**
         * Adapter position, set again on every getView. A reused row therefore reports the item it
         * currently shows to the click listener.
         */
        int position;

        /**
         * The creator runs once per row view, not once per bind. A recycled row keeps the buttons
         * it was first built with.
         */
        SwipeRow(View content) {
            super(SwipeMenuListView.this.getContext());
            this.content = content;
            menu = new SwipeMenu(getContext());
            if (mMenuCreator != null) {
                mMenuCreator.create(menu);
            }
            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView button = new TextView(getContext());
                button.setBackground(item.getBackground());
                button.setGravity(Gravity.CENTER);
                button.setText(item.getTitle());
                // A title size of zero, the default, leaves the TextView's own text size.
                if (item.getTitleSize() > 0) {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                button.setTextColor(item.getTitleColor());
                // Copied into a final local so each click listener keeps its own button index.
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is read when the button is tapped, so it follows the row's
                        // latest binding rather than the one at construction.
                        boolean keepOpen = mOnMenuItemClickListener != null
                                && mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
                        if (!keepOpen) {
                            // Here scrollTo is the row's own method and closes this row. The
                            // list's mOpenRow is cleared only if it still points at this row.
                            scrollTo(0, 0);
                            if (mOpenRow == SwipeRow.this) {
                                mOpenRow = null;
                            }
                        }
                    }
                });
                // Each button is exactly its item's width and fills the menu view's height, which
                // onMeasure sets to the content height.
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(content);
            addView(menuView);
        }

        /**
         * Sums the item widths on every call. A row with no items gives 0, which disables swiping
         * on it.
         */
        int getMenuWidth() {
            int width = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                width += item.getWidth();
            }
            return width;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            // A positive fixed height in the content's layout params is used exactly. Otherwise
            // the list's height spec passes through, so wrap-content rows size to their content.
            int contentHeightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : heightMeasureSpec;
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeightSpec);
            int height = content.getMeasuredHeight();
            // Measured after the content so the buttons take exactly the content's height.
            menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // The row is only as wide as the list. The menu lies outside its bounds and shows only
            // when the row is scrolled.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            content.layout(0, 0, width, content.getMeasuredHeight());
            // The menu starts at the row's right edge, so scrolling by the menu width brings all
            // of it into view.
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), content.getMeasuredHeight());
        }
    }

    /** Wraps every row of the caller's adapter in a SwipeRow; everything else is passed through. */
    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers register on the wrapped adapter itself, so its change notifications reach
            // the list without this wrapper relaying them.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because the list recycles only views this wrapper handed out, and
            // every one of those is a SwipeRow.
            SwipeRow row = (SwipeRow) convertView;
            // The caller's adapter gets the inner content view to recycle. If it returns that same
            // view, the row and its buttons are kept; otherwise a new row is built around the new
            // view.
            View content = mAdapter.getView(position, row == null ? null : row.content, parent);
            if (row == null || row.content != content) {
                row = new SwipeRow(content);
            }
            row.position = position;
            // A recycled row may still be scrolled open from its last use. It is closed here and,
            // if it was the open row, forgotten.
            row.scrollTo(0, 0);
            if (mOpenRow == row) {
                mOpenRow = null;
            }
            return row;
        }
    }
}
