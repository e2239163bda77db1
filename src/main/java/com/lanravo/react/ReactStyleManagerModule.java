/*
 * Loads the app's theme JSON and serves its values to React Native and to native code. The base
 * theme comes from a raw resource. An optional custom theme comes from an asset whose payload may
 * be AES-encrypted and must pass an RSA signature check before it is used. The raw strings and the
 * parsed maps live in static fields, so they are read once per process and shared by every
 * instance. getStyleValues lazily builds the merged map that getConstants and the sheetStyles
 * lookups read, while the gradient, opacity and image lookups parse the current theme string again
 * on each call.
 */
package com.lanravo.react;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.lanravo.R;
import com.lanravo.util.AppUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.SecurityUtil;
import com.lanravo.util.LanravoPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This React style module is responsible for providing constants from the theme json
public class ReactStyleManagerModule extends ReactContextBaseJavaModule {

    /**
     * Parsed theme holding the base top-level entries with any custom-theme top-level entries laid
     * over them; null until loadThemeJSON gets that far.
     */
    static Map<String, Object> mThemeMap;
    /**
     * Second-level entries of every object in mThemeMap, flattened into one map by loadThemeJSON,
     * so getStyleForKey depends on getStyleValues having run first.
     */
    static Map<String, Object> mMergedThemeMap;
    /**
     * Set as soon as the asset lookup starts, so a missing, empty or rejected custom theme is not
     * retried for the life of the process.
     */
    static boolean hasCheckedCustomTheme = false;

    /**
     * JSON text of mThemeMap as re-serialized by Gson after the merge.
     */
    static String mStyleString;
    static final String THEME_JSON = "ThemeJSON";
    static final String CUSTOM_THEME_JSON = "custom_theme.json";

    /**
     * Raw-text caches; a null custom value together with hasCheckedCustomTheme set means there is
     * no usable custom theme.
     */
    static String themeJsonString = null;
    static String customThemeJsonString = null;

    public ReactStyleManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SKZReactStyleManager";
    }

    /**
     * Reads the raw theme resource into a string on the first call and returns the cached copy
     * afterwards; ByteArrayOutputStream.toString() decodes the bytes with the platform default
     * charset.
     */
    private static String getThemeJsonString(Context context) throws IOException {
        if(themeJsonString!=null)
            return themeJsonString;
        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.theme);
        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(buffer);
        outputStream.close();
        inputStream.close();
        themeJsonString = outputStream.toString();
        return themeJsonString;
    }

    /**
     * Returns the verified custom theme text or null. The first call does the asset work; later
     * calls return either the stored payload or, through hasCheckedCustomTheme, null.
     */
    private static String getCustomThemeJsonString(Context context) throws IOException {
        if (customThemeJsonString != null)
            return customThemeJsonString;
        if (hasCheckedCustomTheme)
            return null;

        try {
            AssetManager assetManager = context.getAssets();
            hasCheckedCustomTheme = true;

            InputStream inputStream;
            try {
                // A missing asset is the normal case of having no custom theme and returns null
                // without logging.
                inputStream = assetManager.open(CUSTOM_THEME_JSON, AssetManager.ACCESS_BUFFER);
            } catch (Exception e) {
                return null;
            }
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(buffer);
            String outputString = outputStream.toString();
            outputStream.close();
            inputStream.close();

            // An empty or one-character file is treated as having no custom theme.
            if (outputString.length() < 2) // check for custom theme content
                return null;

            // The fields are pulled out by regex rather than parsed as JSON, so the payload value
            // must contain no double quote. If the field is absent, group throws
            // IllegalStateException, which the outer catch turns into a null result.
            Pattern payloadPattern = Pattern.compile("\"payload\":\"([^\"]+)\"");
            Matcher payloadMatcher = payloadPattern.matcher(outputString);
            payloadMatcher.find();
            String payload = payloadMatcher.group(1);

            Pattern encryptedPattern = Pattern.compile("\"encrypted\":true");
            Matcher encryptedMatcher = encryptedPattern.matcher(outputString);
            // Decryption is switched on only by the exact text "encrypted":true with no spaces;
            // otherwise the payload is used as it stands.
            boolean encrypted = encryptedMatcher.find();
            if (encrypted) {
                // The payload is Base64 ciphertext, decrypted with AES in CBC mode with PKCS5
                // padding using the key and IV built here from literal strings.
                IvParameterSpec iv = new IvParameterSpec("IV_PLACEHOLDER00".getBytes("UTF-8"));
                SecretKeySpec skeySpec = new SecretKeySpec("KEY_PLACEHOLDER0".getBytes("UTF-8"), "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

                byte[] decrypted = cipher.doFinal(Base64.decode(payload.getBytes(), Base64.DEFAULT));
                payload = new String(decrypted, "UTF-8");
            }

            Pattern signaturePattern = Pattern.compile("\"signature\":\"([^\"]+)\"");
            Matcher signatureMatcher = signaturePattern.matcher(outputString);
            signatureMatcher.find();
            String signature = signatureMatcher.group(1);

            // The signature covers the payload after decryption, so it is checked against the
            // plain JSON text, as SHA256withRSA with the key from SecurityUtil.
            RSAPublicKey publicKey = SecurityUtil.getPublicKey();

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(payload.getBytes());
            boolean result = sig.verify(Base64.decode(signature.getBytes(), Base64.DEFAULT));
            // Only a verified payload is cached. A failed check leaves customThemeJsonString null,
            // and hasCheckedCustomTheme stops later calls from trying again.
            if (result)
                customThemeJsonString = payload;

        } catch (Exception ex) {
            // Any decryption, regex or signature failure lands here, and the method then returns
            // null.
            ex.printStackTrace();
        }

        return customThemeJsonString;
    }

    /**
     * Chooses the custom theme text when one has verified and the base theme otherwise; the second
     * getCustomThemeJsonString call hits the cache. No merging happens here, so for callers of
     * getThemeJson a custom theme replaces the base one entirely.
     */
    private static String getCurrentTheme(Context context) throws IOException {
        if (getCustomThemeJsonString(context) != null) {
           customThemeJsonString = getCustomThemeJsonString(context);
            return customThemeJsonString;
        }
        themeJsonString = getThemeJsonString(context);
        return themeJsonString;
    }

    /**
     * Exposes the whole theme to JavaScript as one JSON string under ThemeJSON. If loading failed,
     * mThemeMap is null and Gson writes the text null.
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        Gson gson = new Gson();
        String json = gson.toJson(getStyleValues(getReactApplicationContext()));
        try {
            constants.put(THEME_JSON, json);
        } catch (Exception e) {
        }
        return constants;
    }

    private static void loadThemeJSON(Context context) {
        try {
            String json = getThemeJsonString(context);
            String customJson = getCustomThemeJsonString(context);
            Gson gson = new Gson();
            // Gson parses JSON objects as string-keyed maps and numbers as Double, which
            // getFontSizeForConstant relies on.
            Map<String, Object> themeMap = (Map) gson.fromJson(json, Object.class);

            // in case there is a custom theme json
            if (customJson != null) {
                Map<String, Object> customThemeMap = (Map) gson.fromJson(customJson, Object.class);
                // The overlay is shallow, so a custom top-level key replaces the whole base entry.
                // For example, a custom file holding only sheetStyles swaps out every base sheet
                // style but keeps the base gradients.
                themeMap.putAll(customThemeMap);
            }

            mThemeMap = themeMap;

            HashMap<String, Object> mergedThemes = new HashMap<>();
            // De structure theme file
            for (Map.Entry<String, Object> type : mThemeMap.entrySet()) {
                // Only object values are flattened; top-level arrays and scalars are skipped. When
                // two groups share a name, the group met later in iteration wins.
                if (Map.class.isInstance(type.getValue())) {
                    // pull out all Maps from theme file
                    Map<String, Object> m = (Map<String, Object>) type.getValue();
                    // put name value pairs from Maps into mergedThemes
                    mergedThemes.putAll(m);
                }
            }
            mMergedThemeMap = mergedThemes;
            mStyleString = gson.toJson(themeMap);

        } catch (Exception e) {
            // If the failure comes before the assignment above, mThemeMap stays null and the next
            // getStyleValues call tries the load again.
            e.printStackTrace();
        }
    }

    /**
     * Loads the merged theme on first use; later calls return the same shared map.
     */
    public static Map<String, Object> getStyleValues(Context context) {
        if (mThemeMap == null)
            loadThemeJSON(context);
        return mThemeMap;
    }

    /**
     * Resolves a sheetStyles entry to an ARGB int, preferring backgroundColor over color. With
     * neither key present the result is 0, which is fully transparent.
     */
    public static int getColorForConstant(String constant, Context context) {
        Map<String, Object> sheetStyles = (Map) getStyleValues(context).get("sheetStyles");
        Map<String, String> mapForConstant = (Map) sheetStyles.get(constant);

        String valueForConstant = null;
        int valueForConstantARGB = 0;
        if (mapForConstant.containsKey("backgroundColor")) {
            valueForConstant = mapForConstant.get("backgroundColor");
        } else if (mapForConstant.containsKey("color")) {
            valueForConstant = mapForConstant.get("color");
        }
        if (valueForConstant != null && valueForConstant.contains("rgba")) {
            // Pulls the numbers out of an rgba() string in the order r, g, b, alpha. For rgba(255,
            // 128, 0, 0.5) the list is 255, 128, 0, 0.5, and alpha becomes round(0.5 × 255) = 128,
            // giving Color.argb(128, 255, 128, 0).
            Pattern pattern = Pattern.compile("\\d+(\\.\\d*)?|\\.\\d+");
            Matcher matcher = pattern.matcher(valueForConstant);
            List<String> rgba = new ArrayList<String>();
            while (matcher.find()) {
                rgba.add(matcher.group());
            }
            valueForConstantARGB = Color.argb(Math.round(Float.parseFloat(rgba.get(3)) * 255), Integer.parseInt(rgba.get(0)), Integer.parseInt(rgba.get(1)), Integer.parseInt(rgba.get(2)));
        }

        int colorValue;

        if (valueForConstant == null || valueForConstant.contains("rgba")) {
            colorValue = valueForConstantARGB;
        } else {
            // Any other string goes to Color.parseColor, which accepts forms such as #RRGGBB or
            // #AARRGGBB and throws IllegalArgumentException on text it cannot parse.
            colorValue = Color.parseColor(valueForConstant);
        }

        return colorValue;
    }

    /**
     * Returns the fontSize of a sheetStyles entry truncated to an int, so 14.5 becomes 14. Returns
     * -1 when the entry has no fontSize.
     */
    public static int getFontSizeForConstant(String constant, Context context) {
        Map<String, Object> sheetStyles = (Map) getStyleValues(context).get("sheetStyles");
        Map<String, Double> mapForConstant = (Map) sheetStyles.get(constant);
        if (mapForConstant.containsKey("fontSize")) {
            return mapForConstant.get("fontSize").intValue();
        }
        return -1;
    }

    /**
     * Returns the fontFamily of a sheetStyles entry, or null when it has none.
     */
    public static String getFontForConstant(String constant, Context context) {
        Map<String, Object> sheetStyles = (Map) getStyleValues(context).get("sheetStyles");
        Map<String, String> mapForConstant = (Map) sheetStyles.get(constant);
        if (mapForConstant.containsKey("fontFamily")) {
            return mapForConstant.get("fontFamily");
        }
        return null;
    }

    /**
     * Sends JavaScript a map with the OTA base URL and the custom theme URL. The callback receives
     * the map as its only argument, not in error-first form.
     */
    @ReactMethod
    public void fetchAssetURLs(Callback callback) {
        WritableMap urlParams = Arguments.createMap();

        LanravoPreferences prefs = LanravoPreferences.instance(getReactApplicationContext());
        String baseOTAPackageURL = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeURL = prefs.getSetting(GameSetting.CUSTOM_THEME_URL);

        // An unset or empty custom theme URL falls back to the base OTA package URL, so the two
        // values can be the same.
        if (customThemeURL == null || customThemeURL.length() == 0) {
            customThemeURL = baseOTAPackageURL;
        }
        AppUtils.isEmulator();

        urlParams.putString("baseOTAPackageURL", baseOTAPackageURL);
        urlParams.putString("customThemeURL", customThemeURL);
        callback.invoke(urlParams);
    }

    static interface ImageCompletionHandler {
        public void handleCompletion(Bitmap image);
    }
    /**
     * Parses the current theme text with org.json on every call. The lookups below therefore see
     * either the custom theme alone or the base theme, never the merged map.
     */
    private static JSONObject getThemeJson(Context context) throws IOException, JSONException {

        return new JSONObject(getCurrentTheme(context));
    }

    /**
     * Reads the flattened map, so a name from any style group is found with a single lookup.
     */
    public static Object getStyleForKey(String key, Context context) {
        return mMergedThemeMap.get(key);
    }

    public static int[] getGradientsByKey(String key, Context context) throws IOException, JSONException {
        JSONObject json = getThemeJson(context);
        JSONObject gradients = json.getJSONObject("gradients");
        JSONArray jsonResult = (JSONArray) gradients.get(key);
        // Holds two colours; with a single entry in the array, the second slot stays 0.
        int[] result = new int[2];
        for (int j = 0; j < jsonResult.length(); j++) {
            result[j] = Color.parseColor(jsonResult.getString(j));
        }
        return result;
    }

    public static double getOpacityByKey(String key, Context context) throws IOException, JSONException {
        JSONObject json = getThemeJson(context);
        JSONObject opacityLevels = json.getJSONObject("opacityLevels");
        // Returns the value stored under opacityLevels; a missing group or key throws
        // JSONException.
        return (Double) opacityLevels.get(key);
    }

    public static String getImageUrlByKey(String key, Context context) throws IOException, JSONException {
        JSONObject json = getThemeJson(context);
        JSONObject images = json.getJSONObject("images");
        // Any value under images is returned through toString, so a non-string entry comes back as
        // its text form.
        return images.get(key).toString();
    }

}
