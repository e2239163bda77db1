// Stand-in for React Native's ReadableNativeMap: a bridge map backed by a HashMap (numbers are kept as doubles, as in JS).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each getter finds its key through getValue and casts the stored object, so a wrong type throws
 * ClassCastException and a null throws NullPointerException under getBoolean, getDouble or getInt.
 * isNull gives true for a missing key instead of throwing. keySetIterator walks a copy of the
 * keys. toHashMap converts only nested ReadableNativeMap and WritableNativeArray values.
 */
public class ReadableNativeMap implements ReadableMap {

    final HashMap<String, Object> mValues = new HashMap<>();

    protected ReadableNativeMap() {
    }

    /**
     * A missing key throws, as in React Native; a key holding null returns null.
     */
    private Object getValue(String name) {
        if (!mValues.containsKey(name)) {
            throw new IllegalArgumentException("No such key: " + name);
        }
        return mValues.get(name);
    }

    @Override
    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return mValues.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) getValue(name);
    }

    @Override
    public double getDouble(String name) {
        return (Double) getValue(name);
    }

    @Override
    public int getInt(String name) {
        return ((Double) getValue(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) getValue(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) getValue(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) getValue(name);
    }

    @Override
    public ReadableType getType(String name) {
        return typeOf(getValue(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = new ArrayList<>(mValues.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    /**
     * Plain Java copy: nested maps become HashMaps, nested arrays ArrayLists, numbers stay Doubles.
     */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> hashMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            hashMap.put(entry.getKey(), toPlainValue(entry.getValue()));
        }
        return hashMap;
    }

    static Object toPlainValue(Object value) {
        if (value instanceof ReadableNativeMap) {
            return ((ReadableNativeMap) value).toHashMap();
        }
        if (value instanceof WritableNativeArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : ((WritableNativeArray) value).mValues) {
                list.add(toPlainValue(item));
            }
            return list;
        }
        return value;
    }

    private static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        } else if (value instanceof ReadableArray) {
            return ReadableType.Array;
        }
        throw new IllegalArgumentException("Not a bridge value: " + value.getClass().getName());
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
