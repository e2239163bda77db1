/*
 * Reads a tournament from a React Native ReadableMap and fills any absent or null key with a
 * default. It turns the rules array into Rule objects, which can be written to a Parcel and
 * rebuilt from one. Each read first goes through hasValue, so a missing key and an explicit null
 * are handled the same way. readString and readId choose between an empty string, null and
 * number-to-text conversion. syncCompleted is never read from the map and can only change from
 * false to true, through setSyncCompleted.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.util.ArrayList;
import java.util.List;

/**
 * The tournament a match belongs to, as the React side hands it over when a match starts. The
 * map keys are the server's snake_case names, the same ones Gson maps to these fields.
 */
public class Tournament {

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String CASH_FEE = "cash_fee";
    private static final String Z_FEE = "z_fee";
    private static final String MAX_PLAYERS = "max_players";
    private static final String IS_CASH = "is_cash";
    private static final String IS_SYNCHRONOUS = "is_synchronous";
    private static final String TUTORIAL_IMAGE_URL = "tutorial_image_url";
    private static final String RULES = "rules";

    private String id;
    private String name;
    private String description;
    private float cashFee;
    private int zFee;
    private int maxPlayers;
    private boolean isCash;
    private boolean isSynchronous;
    private String tutorialImageUrl;
    private List<Rule> rules;

    // Local state only: set once the sync session of this tournament's match has ended.
    private transient boolean syncCompleted;

    /**
     * The bridge hands numbers over as doubles, so they are cast down here. A cash_fee of 1.5
     * stays 1.5f, while a z_fee of 10.9 is truncated to 10. Missing text fields become "", and a
     * missing id or tutorial URL becomes null.
     */
    protected Tournament(ReadableMap map) {
        id = readId(map, ID);
        name = readString(map, NAME);
        description = readString(map, DESCRIPTION);
        cashFee = hasValue(map, CASH_FEE) ? (float) map.getDouble(CASH_FEE) : 0f;
        zFee = hasValue(map, Z_FEE) ? (int) map.getDouble(Z_FEE) : 0;
        // A synchronous match needs at least two players.
        maxPlayers = hasValue(map, MAX_PLAYERS) ? (int) map.getDouble(MAX_PLAYERS) : 2;
        // A flag is true only when its key is present, non-null and true, so it defaults to false.
        isCash = hasValue(map, IS_CASH) && map.getBoolean(IS_CASH);
        isSynchronous = hasValue(map, IS_SYNCHRONOUS) && map.getBoolean(IS_SYNCHRONOUS);
        tutorialImageUrl = hasValue(map, TUTORIAL_IMAGE_URL) ? map.getString(TUTORIAL_IMAGE_URL) : null;
        // rules is never null. A missing or null key gives an empty list, which callers can
        // iterate without checks.
        rules = hasValue(map, RULES) ? Rule.createFromReadableArray(map.getArray(RULES)) : new ArrayList<Rule>();
    }

    @Nullable
    public static Tournament createFromReadableMap(@Nullable ReadableMap map) {
        // A null map gives null rather than a tournament full of defaults, so callers must check
        // the result.
        return map == null ? null : new Tournament(map);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public float getCashFee() {
        return cashFee;
    }

    public int getZFee() {
        return zFee;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public boolean isCash() {
        return isCash;
    }

    public boolean isSynchronous() {
        return isSynchronous;
    }

    public boolean isSyncCompleted() {
        return syncCompleted;
    }

    public void setSyncCompleted() {
        syncCompleted = true;
    }

    public String getTutorialImageUrl() {
        return tutorialImageUrl;
    }

    /**
     * Returns true only when the key exists and holds a non-null value. Every getter call on a map
     * in this file is guarded by it.
     */
    private static boolean hasValue(ReadableMap map, String key) {
        return map.hasKey(key) && !map.isNull(key);
    }

    private static String readString(ReadableMap map, String key) {
        return hasValue(map, key) ? map.getString(key) : "";
    }

    /**
     * Ids may arrive as numbers or strings; the number 42 becomes "42".
     */
    private static String readId(ReadableMap map, String key) {
        if (!hasValue(map, key)) {
            return null;
        }
        // The cast to long drops any fraction, so 42.7 would read "42". A value of any other type
        // is read with getString.
        return map.getType(key) == ReadableType.Number ? Long.toString((long) map.getDouble(key)) : map.getString(key);
    }

    /**
     * One name/value rule of a tournament, for example "lanravo_difficulty" = "3". Travels inside
     * a Match parcel.
     */
    public static class Rule implements Parcelable {
        private String name;
        private String value;

        /**
         * A missing name becomes "", but a missing value stays null, so callers of getValue must
         * handle null.
         */
        protected Rule(ReadableMap map) {
            name = hasValue(map, "name") ? map.getString("name") : "";
            if (!hasValue(map, "value")) {
                value = null;
            } else if (map.getType("value") == ReadableType.Number) {
                // Whole numbers lose the ".0", so 3.0 reads "3" and 2.5 reads "2.5".
                double number = map.getDouble("value");
                value = number == Math.rint(number) ? Long.toString((long) number) : Double.toString(number);
            } else {
                value = map.getString("value");
            }
        }

        /**
         * Reads the two strings in the same order writeToParcel writes them. Changing the order on
         * only one side would swap name and value.
         */
        protected Rule(Parcel in) {
            name = in.readString();
            value = in.readString();
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        /**
         * A null array gives an empty list.
         */
        public static List<Rule> createFromReadableArray(@Nullable ReadableArray array) {
            List<Rule> list = new ArrayList<>();
            if (array != null) {
                // Each element is read as a map, and rules keep their array order.
                for (int i = 0; i < array.size(); i++) {
                    list.add(new Rule(array.getMap(i)));
                }
            }
            return list;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(value);
        }

        /**
         * Android's Parcelable contract requires CREATOR. It rebuilds each Rule through the Parcel
         * constructor and sizes arrays when typed lists are read back.
         */
        public static final Creator<Rule> CREATOR = new Creator<Rule>() {
            @Override
            public Rule createFromParcel(Parcel in) {
                return new Rule(in);
            }

            @Override
            public Rule[] newArray(int size) {
                return new Rule[size];
            }
        };
    }
}
