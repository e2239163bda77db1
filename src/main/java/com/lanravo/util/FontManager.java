/*
 * A process-wide cache of typefaces loaded from the app's assets, plus static helpers that wrap
 * text in gradient or color spans. getFont loads each requested name once and stores the result,
 * including a null result from a failed load. span, setDefault and changeZStringToZSymbol all go
 * through getFont. AssetTypefaceSpan then applies the loaded typeface when text is drawn and
 * measured, faking any bold or italic that the typeface lacks.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.support.v4.util.SimpleArrayMap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import com.lanravo.R;

public class FontManager
{
    /**
     * Two UTF-16 chars forming one code point, so substituting it for one letter makes the text
     * one char longer.
     */
    public static final String Z_SYMBOL_CODE = "\uD83C\uDD69";
    private static FontManager sInstance;
    private AssetManager assets;
    private SimpleArrayMap<String, Typeface> fonts;
    private String defaultFilename;

    private FontManager()
    {
        fonts = new SimpleArrayMap<String, Typeface>();
    }

    public static FontManager instance(Context aContext)
    {
        return instance(aContext, null);
    }

    /**
     * The first caller's context supplies the AssetManager for the life of the singleton, and
     * later contexts are ignored. A non-null filename updates the default on every call.
     */
    public static FontManager instance(Context aContext, String filename)
    {
        if (sInstance == null)
        {
            sInstance = new FontManager();
            sInstance.assets = aContext.getAssets();
        }
        if (filename != null)
            sInstance.setDefault(filename);

        return sInstance;
    }

    /**
     * A name whose font cannot be loaded is rejected, and the previous default, possibly null,
     * stays.
     */
    public void setDefault(String filename)
    {
        if (filename != null && getFont(filename) != null)
        {
            this.defaultFilename = filename;
        }
    }

    public String getDefaultFontName()
    {
        return defaultFilename;
    }

    public Typeface getDefaultFont()
    {
        return getFont(defaultFilename);
    }

    /**
     * Tries the name as given, then under fonts/; for "a.ttf" that means a.ttf, then fonts/a.ttf.
     * The result is cached under the name as requested. A null result is cached too, so a missing
     * font is looked up only once.
     */
    public Typeface getFont(String filename)
    {
        Typeface typeface = null;

        if (fonts.containsKey(filename))
        {
            typeface = fonts.get(filename);
        }
        else
        {
            typeface = fetchFont(filename);
            if (typeface == null)
            {
                typeface = fetchFont("fonts/" + filename);
            }
            fonts.put(filename, typeface);
        }

        return typeface;
    }

    /**
     * createFromAsset throws a RuntimeException when the asset cannot be read; it is logged and
     * turned into a null result.
     */
    private Typeface fetchFont(String filename)
    {
        Typeface typeface = null;

        try
        {
            typeface = Typeface.createFromAsset(assets, filename);
        }
        catch (RuntimeException e)
        {
            ContraUtils.log(getClass().getSimpleName(), "e", String.format("Could not find font at '%s'", filename));

            e.printStackTrace();
        }

        return typeface;
    }

    public static Spannable cashSpan(Context ctx, CharSequence string)
    {
        return gradientResourceSpan(ctx, string, R.color.cash_top, R.color.cash_bottom);
    }

    public static Spannable zSpan(Context ctx, CharSequence string)
    {
        return gradientResourceSpan(ctx, string, R.color.z_top, R.color.z_bottom);
    }

    public static Spannable ticketzSpan(Context ctx, CharSequence string)
    {
        return gradientResourceSpan(ctx, string, R.color.ticketz_top, R.color.ticketz_bottom);
    }

    /**
     * Reads the two colors from resources and applies a gradient at angle 0 over the whole text.
     */
    public static Spannable gradientResourceSpan(Context ctx, CharSequence string, @ColorRes int startColorRes, @ColorRes int endColorRes)
    {
        int[] colors = new int[] {ctx.getResources().getColor(startColorRes), ctx.getResources().getColor(endColorRes)};

        return gradientSpan(string, colors, 0);
    }

    public static Spannable gradientResourceSpan(Context ctx, CharSequence string, @ArrayRes int gradientArray)
    {
        int[] colors = ctx.getResources().getIntArray(gradientArray);

        return gradientSpan(string, colors, 0);
    }

    public static Spannable gradientSpan(CharSequence string, int[] colors, float angle)
    {
        SpannableStringBuilder span = new SpannableStringBuilder(string);

        span.setSpan(new GradientSpan(colors, angle), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    public static Spannable colorSpan(CharSequence string, int color)
    {
        SpannableStringBuilder span = new SpannableStringBuilder(string);

        span.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    public Spannable span(CharSequence string)
    {
        return span(string, defaultFilename);
    }

    /**
     * Without a loadable font, the text comes back as a plain builder with no span.
     */
    public Spannable span(CharSequence string, String filename)
    {
        Typeface font = getFont(filename);
        SpannableStringBuilder span = new SpannableStringBuilder(string);
        if (font != null)
        {
            span.setSpan(new AssetTypefaceSpan(font), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * Replaces only the first z, matched case-insensitively, and only when it is not the first
     * character. For example, "5z" has index 1 and gets the symbol, while "zap" or a string
     * without z returns null. The font span is attached before the replacement.
     */
    public SpannableStringBuilder changeZStringToZSymbol(String baseString)
    {
        int zIndex = baseString.toLowerCase().indexOf("z");

        SpannableStringBuilder span = null;

        if (zIndex > 0)
        {
            span = new SpannableStringBuilder(baseString);

            span.setSpan(new AssetTypefaceSpan(getFont("fonts/symbola.otf")), zIndex, zIndex + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            span.replace(zIndex, zIndex + 1, Z_SYMBOL_CODE);
        }

        return span;
    }

    public static class AssetTypefaceSpan extends TypefaceSpan
    {
        private final Typeface typeface;

        public AssetTypefaceSpan(Typeface typeface)
        {
            // The family name goes unused, because getTypeface and both state updates supply the
            // given typeface.
            super("");
            this.typeface = typeface;
        }

        @Override
        public Typeface getTypeface()
        {
            return typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            applyTypeFace(ds, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint)
        {
            applyTypeFace(paint, typeface);
        }

        static void applyTypeFace(Paint paint, Typeface tf)
        {
            int oldStyle;

            Typeface old = paint.getTypeface();

            if (old == null)
            {
                oldStyle = 0;
            }
            else
            {
                oldStyle = old.getStyle();
            }

            // Holds the style bits the paint had that the new typeface lacks. An old bold italic
            // with a plain typeface gives both bits, so the text is faked bold and skewed; with a
            // bold typeface, only the skew is added.
            int fake = oldStyle & ~tf.getStyle();

            if ((fake & Typeface.BOLD) != 0)
            {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0)
            {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

}
