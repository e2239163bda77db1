// Stand-in for React Native's WritableNativeArray: a bridge array backed by an ArrayList (numbers are kept as doubles, as in JS).
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {

    final ArrayList<Object> mValues = new ArrayList<>();

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public double getDouble(int index) {
        return (Double) mValues.get(index);
    }

    @Override
    public String getString(int index) {
        return (String) mValues.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mValues.get(index);
    }

    @Override
    public void pushDouble(double value) {
        mValues.add(value);
    }

    @Override
    public void pushString(String value) {
        mValues.add(value);
    }

    @Override
    public void pushMap(WritableMap value) {
        mValues.add(value);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
