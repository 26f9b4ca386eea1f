/*
 * Drives a pull-to-refresh header and a load-more footer from touch and scroll events. The header
 * is hidden by a negative top padding. Dragging down while row 0 is showing moves it through PULL
 * and RELEASE; lifting in RELEASE switches to REFRESHING and calls OnRefresh, and
 * onRefreshComplete returns it to DONE. A scroll that stops on the last row calls the foot
 * listener and starts a load, which stays blocked until onLoadMoreComplete.
 */
package cn.mivevex.doctor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.mivevex.doctor.R;

/**
 * ListView with a pull-down-to-refresh header and a load-more footer.
 * The header is list row 0, so item positions are one ahead of the adapter's indexes.
 * Pulling works only once an IOnRefreshListener is set; load-more starts when a scroll stops on
 * the footer, until onLoadMoreComplete(true) marks the end.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface IOnRefreshListener {
        void OnRefresh();
    }

    public interface IOnLoadMoreListener {
        void OnLoadMore();
    }

    /** Called whenever a scroll stops on the last row. */
    public interface ScrollToFootListener {
        void doWhatYouWant();
    }

    /**
     * Header states: DONE is hidden, PULL and RELEASE occur while dragging, and REFRESHING shows
     * the header until onRefreshComplete.
     */
    private static final int DONE = 0;
    private static final int PULL = 1;
    private static final int RELEASE = 2;
    private static final int REFRESHING = 3;
    /** Finger travel is divided by this to get the header's visible height. */
    private static final int RATIO = 3;

    private View headView;
    private ImageView arrowImageView;
    private ProgressBar headProgressBar;
    private TextView tipsTextView;
    private TextView lastUpdatedTextView;
    private int headHeight;
    private int state = DONE;
    /**
     * recording is true once the drag is counted with row 0 showing; startY is the finger y where
     * that counting began.
     */
    private boolean recording;
    private int startY;

    private View footView;
    private ProgressBar loadingBar;
    private TextView loadMoreTv;
    /**
     * loadingMore blocks a second load until onLoadMoreComplete; noMore stays set until
     * onLoadMoreComplete(false); footRemoved never resets.
     */
    private boolean footRemoved;
    private boolean loadingMore;
    private boolean noMore;

    private IOnRefreshListener refreshListener;
    private IOnLoadMoreListener loadMoreListener;
    private ScrollToFootListener scrollToFootListener;

    public RefreshListView(Context context) {
        super(context);
        init(context);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        headView = inflater.inflate(R.layout.head, null);
        arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
        headProgressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
        tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
        // Measuring with a 0 spec (UNSPECIFIED, size 0) gives the header's natural height before
        // any layout, so a top padding of minus that height hides it.
        headView.measure(0, 0);
        headHeight = headView.getMeasuredHeight();
        headView.setPadding(0, -headHeight, 0, 0);
        // false makes the header and footer rows unselectable, so item clicks never report them.
        addHeaderView(headView, null, false);

        footView = inflater.inflate(R.layout.loadmore, null);
        loadingBar = (ProgressBar) footView.findViewById(R.id.loading);
        loadMoreTv = (TextView) footView.findViewById(R.id.load_more_tv);
        addFooterView(footView, null, false);

        // The list listens to its own scroll state to notice when a scroll stops on the footer.
        super.setOnScrollListener(this);
    }

    public void setOnRefreshListener(IOnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(IOnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setScrollToFootListener(ScrollToFootListener listener) {
        scrollToFootListener = listener;
    }

    /** Hides the header after a refresh and stamps the update time. */
    public void onRefreshComplete() {
        lastUpdatedTextView.setText("最近更新: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        setState(DONE);
    }

    /** Ends a load; true means there is nothing more to load, false re-arms load-more. */
    public void onLoadMoreComplete(boolean noMore) {
        this.loadingMore = false;
        this.noMore = noMore;
        loadingBar.setVisibility(View.GONE);
        loadMoreTv.setText(noMore ? "没有更多数据" : "上拉加载更多");
    }

    /** For lists without load-more. */
    public void removeFootView() {
        if (!footRemoved) {
            removeFooterView(footView);
            footRemoved = true;
        }
    }

    private void setState(int newState) {
        state = newState;
        switch (newState) {
        case DONE:
            headView.setPadding(0, -headHeight, 0, 0);
            headProgressBar.setVisibility(View.GONE);
            arrowImageView.setVisibility(View.VISIBLE);
            arrowImageView.setRotation(0);
            tipsTextView.setText("下拉刷新");
            break;
        case PULL:
            arrowImageView.setRotation(0);
            tipsTextView.setText("下拉刷新");
            break;
        case RELEASE:
            arrowImageView.setRotation(180);
            tipsTextView.setText("松开刷新");
            break;
        case REFRESHING:
            headView.setPadding(0, 0, 0, 0);
            headProgressBar.setVisibility(View.VISIBLE);
            arrowImageView.setVisibility(View.GONE);
            tipsTextView.setText("正在刷新...");
            break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshListener != null) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull only counts when the drag starts with row 0, the header, showing.
                recording = getFirstVisiblePosition() == 0;
                startY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int y = (int) ev.getY();
                // If row 0 comes into view mid-drag, counting starts from that point instead.
                if (!recording && getFirstVisiblePosition() == 0) {
                    recording = true;
                    startY = y;
                }
                if (recording && state != REFRESHING) {
                    // Example: with headHeight 80, a 300 px drag gives pull 100, so RELEASE with
                    // top padding 20. A 150 px drag gives pull 50, so PULL with padding -30.
                    int pull = (y - startY) / RATIO;
                    if (pull > 0) {
                        setState(pull >= headHeight ? RELEASE : PULL);
                        headView.setPadding(0, pull - headHeight, 0, 0);
                    } else if (state != DONE) {
                        setState(DONE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                recording = false;
                if (state == RELEASE) {
                    setState(REFRESHING);
                    // Jumps to row 0 so the now fully padded header is on screen during the
                    // refresh.
                    setSelection(0);
                    refreshListener.OnRefresh();
                } else if (state == PULL) {
                    setState(DONE);
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes header and footer, so the last position is the footer row. Nothing
        // happens while a pull or a refresh is under way.
        if (scrollState != SCROLL_STATE_IDLE || state != DONE || getLastVisiblePosition() != getCount() - 1) {
            return;
        }
        if (scrollToFootListener != null) {
            scrollToFootListener.doWhatYouWant();
        }
        if (!footRemoved && loadMoreListener != null && !loadingMore && !noMore) {
            loadingMore = true;
            loadingBar.setVisibility(View.VISIBLE);
            loadMoreTv.setText("正在加载...");
            loadMoreListener.OnLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
