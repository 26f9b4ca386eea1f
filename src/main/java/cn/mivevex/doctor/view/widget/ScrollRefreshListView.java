/*
 * Starts loading more rows from two triggers, both going through loadMore, whose flags allow one
 * load at a time. One trigger is a tap on the footer. The other is any scroll in the window that
 * leaves the footer on screen, caught by a ViewTreeObserver listener held only while the view is
 * attached.
 */
package cn.mivevex.doctor.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivevex.doctor.R;

/**
 * Full-height ListView for use inside a ScrollView, with a load-more footer and no header.
 * Loading starts when the outer scrolling brings the footer on screen, or when the footer is
 * tapped. It is armed by onLoadMoreComplete(false), i.e. after the first page is shown.
 */
public class ScrollRefreshListView extends ListView implements ViewTreeObserver.OnScrollChangedListener, View.OnClickListener {

    public interface IOnLoadMoreListener {
        void OnLoadMore();
    }

    private View footView;
    private ProgressBar loadingBar;
    private TextView loadMoreTv;
    /**
     * False until onLoadMoreComplete(false), so no load starts before the first page is in.
     */
    private boolean canLoadMore;
    private boolean loadingMore;
    private IOnLoadMoreListener loadMoreListener;
    private final Rect rect = new Rect();

    public ScrollRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public ScrollRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        footView = LayoutInflater.from(context).inflate(R.layout.loadmore, null);
        loadingBar = (ProgressBar) footView.findViewById(R.id.loading);
        loadMoreTv = (TextView) footView.findViewById(R.id.load_more_tv);
        footView.setOnClickListener(this);
        addFooterView(footView, null, false);
    }

    public void setOnLoadMoreListener(IOnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /** Ends a load; true means there is nothing more to load, false re-arms load-more. */
    public void onLoadMoreComplete(boolean noMore) {
        loadingMore = false;
        canLoadMore = !noMore;
        loadingBar.setVisibility(View.GONE);
        loadMoreTv.setText(noMore ? "没有更多数据" : "加载更多");
    }

    private void loadMore() {
        if (canLoadMore && !loadingMore && loadMoreListener != null) {
            loadingMore = true;
            loadingBar.setVisibility(View.VISIBLE);
            loadMoreTv.setText("正在加载...");
            loadMoreListener.OnLoadMore();
        }
    }

    @Override
    public void onClick(View v) {
        loadMore();
    }

    @Override
    public void onScrollChanged() {
        // getGlobalVisibleRect is true when any part of the footer is on screen; isShown skips
        // this while the list or a parent is hidden.
        if (isShown() && footView.getGlobalVisibleRect(rect)) {
            loadMore();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A very large AT_MOST height lets ListView measure every row. The shift keeps the size
        // clear of the two high bits a MeasureSpec uses for its mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
