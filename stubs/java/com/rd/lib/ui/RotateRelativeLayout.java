/*
 * Stand-in for RotateRelativeLayout of the vendor's UI library (not available here): a RelativeLayout
 * that measures, lays out and draws its children turned by 0, 90, 180 or 270 degrees.
 */
package com.rd.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

public class RotateRelativeLayout extends RelativeLayout {
    private int orientation = 0;

    public RotateRelativeLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setOrientation(int degrees) {
        orientation = (degrees % 360 + 360) % 360;
        requestLayout();
        invalidate();
    }

    private boolean isSideways() {
        return orientation % 180 != 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isSideways()) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isSideways()) {
            super.onLayout(changed, 0, 0, b - t, r - l);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int innerWidth = isSideways() ? getHeight() : getWidth();
        int innerHeight = isSideways() ? getWidth() : getHeight();
        canvas.save();
        canvas.rotate(orientation, getWidth() / 2f, getHeight() / 2f);
        canvas.translate((getWidth() - innerWidth) / 2f, (getHeight() - innerHeight) / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
