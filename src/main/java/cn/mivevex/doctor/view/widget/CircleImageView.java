/*
 * Draws the ImageView's normal output inside a circular clip, then paints a stroke ring on top
 * when strokeWidth is positive.
 */
package cn.mivevex.doctor.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.mivevex.doctor.R;

/**
 * Round avatar: the image is centre-cropped and clipped to the largest circle that fits the view,
 * with an optional border (attrs circleColor / strokeWidth).
 */
public class CircleImageView extends ImageView {
    /**
     * Reused on every draw, so onDraw allocates no new Path.
     */
    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circleColor = Color.WHITE;
    private float strokeWidth = 0;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mivevex, defStyle, 0);
        circleColor = a.getColor(R.styleable.mivevex_circleColor, Color.WHITE);
        strokeWidth = a.getDimension(R.styleable.mivevex_strokeWidth, 0);
        a.recycle();
        // CENTER_CROP makes the image fill the whole view, so the circle cut from it is fully
        // covered.
        setScaleType(ScaleType.CENTER_CROP);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable, neither the image nor the border is drawn.
        if (getDrawable() == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius fits the shorter side: a 100x80 view gives a centre of (50, 40) and a radius
        // of 40.
        float radius = Math.min(cx, cy);
        clipPath.reset();
        // The clip is shrunk by the full stroke width so the image stays inside the ring; with a
        // stroke of 4, the image radius is 36.
        clipPath.addCircle(cx, cy, radius - strokeWidth, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (strokeWidth > 0) {
            borderPaint.setColor(circleColor);
            borderPaint.setStrokeWidth(strokeWidth);
            // A stroke is centred on its path, so a circle at radius minus half the stroke runs
            // from the clip edge to the view's edge; for example, 38 ± 2 covers 36 to 40.
            canvas.drawCircle(cx, cy, radius - strokeWidth / 2f, borderPaint);
        }
    }
}
