/*
 * Measures, lays out and draws a view that is not attached to a window onto a new bitmap.
 */
package com.solrivex.finder.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * 把未显示的 View 绘制成 Bitmap
 */
public class ViewUtil {

    public static Bitmap convertViewToBitmap(View view) {
        // UNSPECIFIED lets the view take its wanted size, with no parent limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Layout is needed before drawing so children have positions.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // A view that measures 0 wide or high still gets a 1-pixel bitmap, since bitmap sides must
        // be positive.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getMeasuredWidth(), 1),
                Math.max(view.getMeasuredHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
