package com.lanravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.support.annotation.ArrayRes;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text can be painted with a vertical colour gradient.
 */
public class FontTextView extends TextView {

    private int[] mGradientColors;
    private int mShaderHeight = -1;

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Paints the text with the gradient from the colour array, top to bottom; 0 goes back to the
     * plain text colour.
     */
    public void setGradient(@ArrayRes int aGradientColors) {
        if (aGradientColors == 0) {
            mGradientColors = null;
        } else {
            mGradientColors = getResources().getIntArray(aGradientColors);
        }
        mShaderHeight = -1;
        getPaint().setShader(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mGradientColors != null && mGradientColors.length > 0) {
            int height = getHeight();
            if (mShaderHeight != height) {
                mShaderHeight = height;
                int[] colors = mGradientColors.length > 1 ? mGradientColors : new int[] {mGradientColors[0], mGradientColors[0]};
                getPaint().setShader(new LinearGradient(0, getPaddingTop(), 0, height - getPaddingBottom(), colors, null, Shader.TileMode.CLAMP));
            }
        }
        super.onDraw(canvas);
    }
}
