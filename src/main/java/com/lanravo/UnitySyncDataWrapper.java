package com.lanravo;

/**
 * Opponent data handed to a Unity game's delegate (LanravoSync.UnitySyncDelegate).
 */
public class UnitySyncDataWrapper {

    private final byte[] mData;

    public UnitySyncDataWrapper(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
