/*
 * Draws a stroke border around the view's edges only while the view is selected; otherwise it
 * draws nothing beyond the default View drawing.
 */
package com.welvetra.iconnect.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.welvetra.iconnect.R;

/**
 * 矩形框：选中时画出边框
 */
public class DragRectView extends View {

    /** 双击回调 */
    public interface DoubleClickListener {
        void onDoubleClickListener();
    }

    /** 触摸回调（只作字段类型用） */
    public interface OnMyTouchListener {
    }

    private final Paint mPaint = new Paint();

    public DragRectView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(context.getResources().getColor(R.color.rect_border));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            // The 2 px inset is half the 4 px stroke width, so the whole stroke, which is centred
            // on the rectangle, stays inside the view bounds.
            canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, mPaint);
        }
    }
}
