/*
 * Derives theme colors and picks a screen background from theme data. The color helpers split a
 * packed ARGB int into four bytes through an eight-digit hex string, change either the alpha or
 * the RGB channels, and repack the result with Color.argb. The gradient helpers apply those
 * changes to the first two stops. getBackground tries three sources in order: a top-to-bottom
 * gradient from the backgroundViewGradient key, then a packaged drawable named by the
 * backgroundImage key, then a Uri under the theme base URL held in preferences, so callers receive
 * either a Drawable or a Uri and must check which.
 */
package com.lanravo.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanravo.react.ReactStyleManagerModule;

import java.io.IOException;

import org.json.JSONException;

public class LanravoStyleManager {
    private static final String DRAWABLE = "drawable";
    private static final String BACKGROUND_IMAGE = "backgroundImage";
    private static final String BACKGROUND_VIEW_GRADIENT = "backgroundViewGradient";
    private static final int RADIX = 16;
    /**
     * Step added to or subtracted from each RGB channel, on the 0–255 channel scale.
     */
    private static final int DEFAULT_COLOR_CHANGE = 26;

    /**
     * Replaces only the alpha byte and keeps RGB as is. Opacity is a 0–1 fraction scaled to 0–255
     * and truncated: 0.5 gives 127, so 0xFF336699 becomes 0x7F336699.
     */
    public static int applyOpacityToHexColor(int color, double opacity) {
        // %08x prints a negative int as its unsigned 32-bit hex, so opaque colors such as
        // 0xFF000000 still yield eight digits, with alpha in the first pair.
        String hex = String.format("%08x", color);

        int alpha = Integer.parseInt(hex.substring(0, 2), RADIX);
        int red = Integer.parseInt(hex.substring(2, 4), RADIX);
        int green = Integer.parseInt(hex.substring(4, 6), RADIX);
        int blue = Integer.parseInt(hex.substring(6, 8), RADIX);
        // calculate the new opacity
        int newOpacity = (int) (255 * opacity);

        // keep the original alpha when the requested opacity is out of range
        if (newOpacity < 0 || newOpacity > 255) {
            // For example, opacity 1.5 gives 382 and -0.5 gives -127, and both fall back to the
            // color's own alpha.
            newOpacity = alpha;
        }

        return Color.argb(newOpacity, red, green, blue);
    }

    /**
     * Adds 26 to each RGB channel, clamps at 255 and leaves alpha alone: 0xFF10F0FA becomes
     * 0xFF2AFFFF.
     */
    public static int lightenColor(int color) {
        String hex = String.format("%08x", color);

        int alpha = Integer.parseInt(hex.substring(0, 2), RADIX);
        int red = Integer.parseInt(hex.substring(2, 4), RADIX);
        int green = Integer.parseInt(hex.substring(4, 6), RADIX);
        int blue = Integer.parseInt(hex.substring(6, 8), RADIX);

        red = Math.min(255, red + DEFAULT_COLOR_CHANGE);
        green = Math.min(255, green + DEFAULT_COLOR_CHANGE);
        blue = Math.min(255, blue + DEFAULT_COLOR_CHANGE);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Mirror of lightenColor that subtracts 26 per channel and clamps at 0: 0xFF0A3080 becomes
     * 0xFF001666.
     */
    public static int darkenColor(int color) {
        String hex = String.format("%08x", color);

        int alpha = Integer.parseInt(hex.substring(0, 2), RADIX);
        int red = Integer.parseInt(hex.substring(2, 4), RADIX);
        int green = Integer.parseInt(hex.substring(4, 6), RADIX);
        int blue = Integer.parseInt(hex.substring(6, 8), RADIX);

        red = Math.max(0, red - DEFAULT_COLOR_CHANGE);
        green = Math.max(0, green - DEFAULT_COLOR_CHANGE);
        blue = Math.max(0, blue - DEFAULT_COLOR_CHANGE);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Builds a new two-element array from only the first two stops, so further stops are not
     * carried over. Arrays of length 0 or 1 come back as the same instance, unchanged.
     */
    public static int[] darkenGradient(int[] gradient) {
        if (gradient.length >= 2) {
            return new int[] { darkenColor(gradient[0]), darkenColor(gradient[1]) };
        } else {
            return gradient;
        }
    }

    /**
     * Same length rule as darkenGradient, but lightens the stops instead.
     */
    public static int[] lightenGradient(int[] gradient) {
        if (gradient.length >= 2) {
            return new int[] { lightenColor(gradient[0]), lightenColor(gradient[1]) };
        } else {
            return gradient;
        }
    }

    public static Object getBackground(Context context) {
        Object background = getBackgroundGradientDrawable(context);

        // Each fallback runs only when the earlier source gave null. getImageUri is declared
        // non-null, so the chain ends there.
        if (background == null) {
            background = getBackgroundImageDrawable(context);
        }
        if (background == null) {
            background = getImageUri(BACKGROUND_IMAGE, context, true);
        }

        return background;
    }

    @Nullable
    private static Drawable getBackgroundGradientDrawable(Context context) {
        int[] backgroundViewGradients = getBackgroundViewGradients(context);

        // A null gradient array means the theme defines no gradient, which lets getBackground fall
        // through to the image sources.
        return backgroundViewGradients != null ?
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundViewGradients) : null;
    }

    @Nullable
    private static int[] getBackgroundViewGradients(Context context) {
        int[] gradients = null;
        try {
            gradients = ReactStyleManagerModule.getGradientsByKey(BACKGROUND_VIEW_GRADIENT, context);
        } catch (Exception e) {
            // Any exception from the theme lookup is printed and treated as no gradient, so a bad
            // theme entry does not stop the background chain.
            e.printStackTrace();
        }

        return gradients;
    }

    @Nullable
    private static Drawable getBackgroundImageDrawable(Context context) {
        Drawable drawable = null;
        // The name comes from the image-by-key lookup. It is empty when nothing was found or the
        // lookup failed, and in that case no resource lookup is attempted.
        String imageResName = getImageResName(BACKGROUND_IMAGE, context, true);

        if (!imageResName.equals("")) {
            // Resolves the name against this app's drawable resources. getIdentifier returns 0 for
            // an unknown name, which leaves the result null.
            int bgImageResId = context.getResources().getIdentifier(
                    imageResName, DRAWABLE, context.getPackageName());
            if (bgImageResId != 0) {
                drawable = context.getResources().getDrawable(bgImageResId);
            }
        }

        return drawable;
    }

    @NonNull
    public static Uri getImageUri(String key, Context context, boolean isImageByKey) {
        // Joins the theme base URL, the fixed theme_images path and the resolved name. For
        // example, base B and name bg give B/assets/theme_images/bg.
        return getCompletedUri(getImageResName(key, context, isImageByKey), getCustomThemeUrl(context));
    }

    @NonNull
    private static Uri getCompletedUri(@NonNull String imgResourceName, @NonNull String customThemeUrl) {
        // we build ur here
        return Uri.parse(customThemeUrl + "/assets/theme_images/" + imgResourceName);
    }

    @NonNull
    private static String getImageResName(String key, Context context, boolean isImageByKey) {
        String imageResName = "";
        try {
            if (isImageByKey) {
                imageResName = ReactStyleManagerModule.getImageUrlByKey(key, context);
            } else {
                imageResName = (String) ReactStyleManagerModule.getStyleForKey(key, context);
            }

            imageResName = imageResName != null ? imageResName : "";

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return imageResName;
    }

    @NonNull
    public static String getCustomThemeUrl(Context context) {

        // Prefers the custom theme URL and falls back to the OTA base package URL when the custom
        // one is null or empty.
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String customThemeUrl = prefs.getSetting(GameSetting.CUSTOM_THEME_URL);

        if (customThemeUrl == null || customThemeUrl.length() == 0) {
            customThemeUrl = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        }

        if (AppUtils.isEmulator()) {
        }

        return customThemeUrl;
    }

}
