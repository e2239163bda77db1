package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.FontManager;
import com.lanravo.util.LanravoStyleManager;

/**
 * Typed access to the theme (raw/theme.json, or a verified custom theme) for native views. Each
 * getter reads through ReactStyleManagerModule:
 * - colours, font families and font sizes from "sheetStyles" entries,
 * - gradients from "gradients", opacities from "opacityLevels",
 * - the rest (corner radius, currency text) from the top-level sections merged together.
 */
public class ThemeStyleManager {

    private static final String TAG = "ThemeStyleManager";

    static final String VIEW_PRIMARY = "viewPrimary";
    static final String TEXT_PRIMARY = "textPrimary";
    static final String BTN_TEXT_TWO = "btnTextTwo";
    static final String FONT_PRIMARY = "fontPrimary";
    static final String FONT_SECONDARY = "fontSecondary";
    static final String H4 = "h4";
    static final String H5 = "h5";
    static final String BTN_GRADIENT_TWO = "btnGradientTwo";
    static final String OPACITY_TERTIARY = "tertiary";
    static final String VIEW_CORNER_RADIUS_PRIMARY = "viewCornerRadiusPrimary";
    static final String PRACTICE_CURRENCY_STRING = "practiceCurrencyString";

    private ThemeStyleManager() {
    }

    public static int getViewPrimaryColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant(VIEW_PRIMARY, context);
    }

    public static int getTextColorPrimary(Context context) {
        return ReactStyleManagerModule.getColorForConstant(TEXT_PRIMARY, context);
    }

    public static int getBtnTextColorTwo(Context context) {
        return ReactStyleManagerModule.getColorForConstant(BTN_TEXT_TWO, context);
    }

    public static int getFontSizeH4(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant(H4, context);
    }

    public static int getFontSizeH5(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant(H5, context);
    }

    public static Typeface getFontSecondary(Context context) {
        return getFont(context, FONT_SECONDARY, Typeface.NORMAL);
    }

    public static Typeface getFontPrimaryItalic(Context context) {
        return getFont(context, FONT_PRIMARY, Typeface.ITALIC);
    }

    public static double getOpacityTertiary(Context context) {
        try {
            return ReactStyleManagerModule.getOpacityByKey(OPACITY_TERTIARY, context);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Could not read the opacity " + OPACITY_TERTIARY);
            return 1.0;
        }
    }

    /**
     * A new drawable on every call, so callers may change it (corner radius, bounds).
     */
    public static GradientDrawable getBtnGradientTwo(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, getGradient(context, BTN_GRADIENT_TWO));
    }

    /**
     * The pressed look of getBtnGradientTwo, a new drawable on every call.
     */
    public static GradientDrawable getDarkenedBtnGradientTwo(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                LanravoStyleManager.darkenGradient(getGradient(context, BTN_GRADIENT_TWO)));
    }

    /**
     * Corner radius of the primary views, in dp.
     */
    public static int getViewCornerRadiusPrimary(Context context) {
        Object value = getStyleValue(context, VIEW_CORNER_RADIUS_PRIMARY);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * The text shown before practice-currency amounts.
     */
    public static String getPracticeCurrencyString(Context context) {
        Object value = getStyleValue(context, PRACTICE_CURRENCY_STRING);
        return value != null ? value.toString() : "";
    }

    private static int[] getGradient(Context context, String key) {
        try {
            return ReactStyleManagerModule.getGradientsByKey(key, context);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Could not read the gradient " + key);
            return new int[] {Color.GRAY, Color.GRAY};
        }
    }

    private static Object getStyleValue(Context context, String key) {
        // getStyleForKey reads the merged sections, which exist once the theme is loaded.
        ReactStyleManagerModule.getStyleValues(context);
        return ReactStyleManagerModule.getStyleForKey(key, context);
    }

    /**
     * The family may name a font file in the assets (as FontManager finds them) or a system
     * family such as "sans-serif".
     */
    private static Typeface getFont(Context context, String constant, int style) {
        String family = ReactStyleManagerModule.getFontForConstant(constant, context);
        if (family == null) {
            return Typeface.defaultFromStyle(style);
        }

        Typeface typeface = null;
        if (family.contains(".")) {
            typeface = FontManager.instance(context).getFont(family);
        }
        if (typeface == null) {
            return Typeface.create(family, style);
        }
        return Typeface.create(typeface, style);
    }
}
