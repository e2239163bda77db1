/*
 * PromoCode is built either from a React ReadableMap through createFromReadableMap, or from a
 * Parcel when it comes back out of fragment arguments. The map path fills in defaults for missing
 * or null entries. It reads every number as a double, keeps the cash amount as a double and
 * truncates the Z and ticketz amounts to int. The Parcel constructor and writeToParcel keep one
 * field order.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;

/**
 * A redeemed promo code and what it granted, as the React side reports it. Passed to the
 * congratulations dialog as a fragment argument.
 */
public class PromoCode implements Parcelable {
    /**
     * The map keys in the form the React side sends them.
     */
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String CASH_AMOUNT = "cash_amount";
    private static final String Z_AMOUNT = "z_amount";
    private static final String TICKETZ_AMOUNT = "ticketz_amount";

    private String title;
    private String description;
    private double cashAmount;
    private int zAmount;
    private int ticketzAmount;

    protected PromoCode(ReadableMap map) {
        // Missing or null text becomes "", and missing or null amounts become 0.
        title = hasValue(map, TITLE) ? map.getString(TITLE) : "";
        description = hasValue(map, DESCRIPTION) ? map.getString(DESCRIPTION) : "";
        // Cash stays a double so fractional amounts are kept.
        cashAmount = hasValue(map, CASH_AMOUNT) ? map.getDouble(CASH_AMOUNT) : 0;
        // The bridge hands over numbers as doubles, so they are cast. The cast truncates toward
        // zero: 2.9 becomes 2 and -1.5 becomes -1.
        zAmount = hasValue(map, Z_AMOUNT) ? (int) map.getDouble(Z_AMOUNT) : 0;
        ticketzAmount = hasValue(map, TICKETZ_AMOUNT) ? (int) map.getDouble(TICKETZ_AMOUNT) : 0;
    }

    protected PromoCode(Parcel in) {
        title = in.readString();
        description = in.readString();
        cashAmount = in.readDouble();
        zAmount = in.readInt();
        ticketzAmount = in.readInt();
    }

    @Nullable
    public static PromoCode createFromReadableMap(@Nullable ReadableMap map) {
        // A null map gives a null promo; PromoClaimedDialog shows its generic title and message
        // for that.
        return map == null ? null : new PromoCode(map);
    }

    private static boolean hasValue(ReadableMap map, String key) {
        // Both checks are needed. A missing key fails hasKey, and a key present with a null value
        // fails isNull, so the getters never read either case.
        return map.hasKey(key) && !map.isNull(key);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public double getCashAmount() {
        return cashAmount;
    }

    public int getZAmount() {
        return zAmount;
    }

    public int getTicketzAmount() {
        return ticketzAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order title, description, cash, Z, ticketz, which the Parcel constructor
        // reads back.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeDouble(cashAmount);
        dest.writeInt(zAmount);
        dest.writeInt(ticketzAmount);
    }

    public static final Creator<PromoCode> CREATOR = new Creator<PromoCode>() {
        @Override
        public PromoCode createFromParcel(Parcel in) {
            return new PromoCode(in);
        }

        @Override
        public PromoCode[] newArray(int size) {
            return new PromoCode[size];
        }
    };
}
