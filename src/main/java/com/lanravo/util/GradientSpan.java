package com.lanravo.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Paints text with a linear gradient of the given colours. The angle is in degrees: 0 runs the
 * gradient left to right, 90 top to bottom. A character style does not learn the width of its
 * text, so one run of the gradient spans four text sizes and mirrors beyond that.
 */
public class GradientSpan extends CharacterStyle implements UpdateAppearance {

    private final int[] mColors;
    private final float mAngle;

    public GradientSpan(int[] colors, float angle) {
        mColors = colors;
        mAngle = angle;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(mColors[0]);
        float length = paint.getTextSize() * 4;
        double radians = Math.toRadians(mAngle);
        float dx = (float) (Math.cos(radians) * length);
        float dy = (float) (Math.sin(radians) * length);
        Shader shader = new LinearGradient(0, 0, dx, dy, mColors, null, Shader.TileMode.MIRROR);
        paint.setShader(shader);
    }
}
