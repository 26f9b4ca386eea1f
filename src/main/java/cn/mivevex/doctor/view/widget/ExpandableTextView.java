/*
 * Measures the text twice when needed: first with no line limit to count the lines, then again
 * with the limit applied and the toggle shown. The mRelayout flag gates this work so it runs only
 * after inflation, setText or a toggle. Clicks flip mCollapsed and request that relayout.
 */
package cn.mivevex.doctor.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;

/**
 * Text block that shows at most maxCollapsedLines lines; when the text is longer, the
 * expand_collapse child appears and toggles between the collapsed and the full text.
 * Children expandable_text / expand_collapse come from the XML, or are added here when absent.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    private TextView mTv;
    private TextView mButton;
    private int mMaxCollapsedLines;
    private String mExpandString;
    private String mCollapseString;
    private Drawable mExpandDrawable;
    private Drawable mCollapseDrawable;
    /**
     * Starts collapsed. The state is kept across setText calls, so new long text appears in
     * whatever state is current.
     */
    private boolean mCollapsed = true;
    /**
     * Set whenever the text or the state changes; onMeasure clears it once the two-pass measure
     * has run.
     */
    private boolean mRelayout;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        // Defaults to 4 lines when the attribute is absent.
        mMaxCollapsedLines = a.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, 4);
        mExpandString = a.getString(R.styleable.ExpandableTextView_expandString);
        mCollapseString = a.getString(R.styleable.ExpandableTextView_collapseString);
        mExpandDrawable = a.getDrawable(R.styleable.ExpandableTextView_expandDrawable);
        mCollapseDrawable = a.getDrawable(R.styleable.ExpandableTextView_collapseDrawable);
        a.recycle();
        if (mExpandString == null) {
            mExpandString = "展开";
        }
        if (mCollapseString == null) {
            mCollapseString = "收起";
        }
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    private void findViews() {
        // Children already present from the XML are used; otherwise the default layout is inflated
        // into this view.
        if (findViewById(R.id.expandable_text) == null) {
            inflate(getContext(), R.layout.expandable_text_view, this);
        }
        mTv = (TextView) findViewById(R.id.expandable_text);
        mButton = (TextView) findViewById(R.id.expand_collapse);
        mButton.setOnClickListener(this);
        updateButton();
        mRelayout = true;
    }

    public void setText(CharSequence text) {
        // A view built in code gets no onFinishInflate call, so its children are looked up on the
        // first setText.
        if (mTv == null) {
            findViews();
        }
        mRelayout = true;
        mTv.setText(text);
        requestLayout();
    }

    public CharSequence getText() {
        // Empty before the children exist.
        return mTv == null ? "" : mTv.getText();
    }

    @Override
    public void onClick(View v) {
        mCollapsed = !mCollapsed;
        updateButton();
        mRelayout = true;
        requestLayout();
    }

    private void updateButton() {
        mButton.setText(mCollapsed ? mExpandString : mCollapseString);
        mButton.setCompoundDrawablesWithIntrinsicBounds(null, null, mCollapsed ? mExpandDrawable : mCollapseDrawable, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ordinary measure passes keep the last line limit and toggle visibility unchanged.
        if (!mRelayout || getVisibility() == View.GONE || mTv == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        mRelayout = false;
        // Measure with all lines first to see whether the text needs the toggle at all.
        mButton.setVisibility(View.GONE);
        mTv.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Text that fits, e.g. 3 lines with a limit of 4, stays fully shown with the toggle
        // hidden.
        if (mTv.getLineCount() <= mMaxCollapsedLines) {
            return;
        }
        // When expanded, the line count stays unlimited; only the collapsed state caps it.
        if (mCollapsed) {
            mTv.setMaxLines(mMaxCollapsedLines);
        }
        mButton.setVisibility(View.VISIBLE);
        // A second pass is needed because the line cap and the now-visible toggle change the
        // measured height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
