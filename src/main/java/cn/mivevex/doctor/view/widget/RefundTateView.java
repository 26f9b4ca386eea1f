/*
 * Draws a percentage as a pie chart: a grey wedge swept clockwise from twelve o'clock in
 * proportion to refundTate, inside a dark outline ring, with the number and "%" written near the
 * middle. Every constructor calls initView, which sets up the paints once. onDraw works out the
 * geometry from the view's width each time it draws, and it uses half the width for both the x and
 * y centre.
 */
package cn.mivevex.doctor.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形图
 */
public class RefundTateView extends View {
    private Context context;
    /**
     * Index 0 is the dark stroke for the ring and index 1 is the lighter fill for the wedge.
     */
    private Paint[] arrPaintArc;
    private Paint textPaint;
    private String refundTate = "0";


    /**
     * Only this constructor sets refundTate; the attribute constructors, used by layouts, leave it
     * at "0". onDraw parses it as a number, so it must hold a numeric string before drawing.
     */
    public RefundTateView(Context context, String refundTate) {
        super(context);
        this.context = context;
        this.refundTate = refundTate;
        initView();
    }

    public RefundTateView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public RefundTateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        arrPaintArc = new Paint[2];
        arrPaintArc[0] = new Paint();
        arrPaintArc[0].setARGB(255, 51, 51, 51);
        arrPaintArc[0].setStrokeWidth(4);
        arrPaintArc[0].setAntiAlias(true);
        arrPaintArc[0].setStyle(Paint.Style.STROKE);
        arrPaintArc[1] = new Paint();
        arrPaintArc[1].setARGB(255, 153, 153, 153);
        arrPaintArc[1].setStrokeWidth(4);
        arrPaintArc[1].setAntiAlias(true);
        arrPaintArc[1].setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        // The 18dp text size is converted to pixels for the current screen.
        textPaint.setTextSize(dip2px(getContext(), 18));
        textPaint.setAntiAlias(true);
    }


    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 中心点
        int center = this.getWidth() / 2;
        // 半径
        int radius = dip2px(context, 50);
        // 外圈宽度
        int outRingWidth = dip2px(context, 8);
        // 扇形所在的矩形
        float startX = center - radius;
        float startY = center - radius;
        float endX = center + radius;
        float endY = center + radius;
        RectF oval = new RectF(startX, startY, endX, endY);
        // The sweep angle is the percentage of 360 degrees, rounded to two decimals. For example,
        // "25" gives 0.25 × 360 = 90.00, and "12.345" gives 44.442, which becomes 4444 and then
        // 44.44.
        float x = ((float) Math.round((Float.valueOf(refundTate) / 100) * 360 * 100)) / 100;
        // Starting at -90 degrees puts the wedge's edge at the top. Passing true for useCenter
        // closes the wedge through the centre.
        canvas.drawArc(oval, -90, x, true, arrPaintArc[1]);
        // The ring sits 8dp outside the wedge's radius and is only stroked, not filled.
        canvas.drawCircle(center, center, radius + outRingWidth, arrPaintArc[0]);
        // 画圆圈文字
        canvas.drawText(refundTate + "%", center - dip2px(context, 10), dip2px(context, 5) + center, textPaint);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 50dp at density
        // 2.75 is 137.5, which becomes 138.
        return (int) (dpValue * scale + 0.5f);
    }

    public int setRefundTate(int refundTate) {
        return refundTate;
    }

}
