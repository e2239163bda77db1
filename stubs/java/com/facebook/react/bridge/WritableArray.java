// Stand-in for React Native's WritableArray: an array that Java fills for JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushDouble(double value);

    void pushString(String value);

    void pushMap(WritableMap value);
}
