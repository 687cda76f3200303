/*
 * Renders a drawable resource into a new ARGB bitmap and tests whether text is made only of
 * Chinese characters or Latin letters.
 */
package com.solrivex.finder.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * 图片工具
 */
public class MyBitmap {

    /**
     * 资源图片（含矢量图）转为 Bitmap
     */
    public static Bitmap getBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // Drawables without an intrinsic size report -1, and a bitmap needs positive sides, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 不是汉字或字母（如数字、符号、空）时返回 true
     */
    public static boolean inputJudge(String input) {
        // Returns true when the whole string is not letters or CJK characters: "张三" gives false,
        // "abc1" gives true, and "" gives true because + needs at least one character.
        return !input.matches("[\\u4e00-\\u9fa5a-zA-Z]+");
    }
}
