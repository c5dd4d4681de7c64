/*
 * A HashMap whose get returns the value set by putDefault for a missing key or null value. getKey
 * scans linearly through the overridden get, so with a default set, a key mapped to null can match
 * it.
 */
package com.android.hwcamera;

import java.util.HashMap;

class DefaultHashMap<Key, Value> extends HashMap<Key, Value> {
    private Value mDefaultValue;

    public DefaultHashMap() {
    }

    public void putDefault(Value value) {
        mDefaultValue = value;
    }

    @Override
    public Value get(Object k) {
        Value value = super.get(k);
        return value == null ? mDefaultValue : value;
    }

    public Key getKey(Value v) {
        for (Object o : keySet()) {
            Value value = get(o);
            if (value == null ? v == null : value.equals(v)) {
                @SuppressWarnings("unchecked")
                Key k = (Key) o;
                return k;
            }
        }
        return null;
    }
}
