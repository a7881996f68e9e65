/*
 * Holds one setting for a storage key, with the value kept as text and the declared type taken
 * from the key. The asBoolean and asLong accessors check that type before parsing the text. toJson
 * writes the key's numeric code, not its enum name, along with the priority, provider and
 * persistence flag.
 */
package io.selvedex.sdk.storage;

import io.selvedex.sdk.domain.payload.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingValue implements JsonSerializable {
    public final StorageKey key;
    public final DataType type;
    public final String srcValue;
    public final int priority;
    public final String provider;
    public final boolean isPersistence;

    public SettingValue(
            final StorageKey key,
            final Object value,
            final int priority,
            final String provider,
            final boolean isPersistence) {
        this.key = key;
        this.type = key.valueType;
        // A null value stays null, and anything else is kept as its toString form, so a Long 42 is
        // stored as "42".
        this.srcValue = value == null ? null : value.toString();
        this.priority = priority;
        this.provider = provider;
        this.isPersistence = isPersistence;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("key", key.code);
        json.put("src_value", srcValue);
        json.put("priority", priority);
        json.put("provider", provider);
        json.put("is_persistence", isPersistence);
        return json;
    }

    public final boolean asBoolean() throws TypeMismatchException {
        if (type != DataType.BOOLEAN) throw new TypeMismatchException();
        // parseBoolean never throws: it returns false for null or for any text other than "true"
        // in any case.
        return Boolean.parseBoolean(srcValue);
    }

    public final long asLong() throws TypeMismatchException {
        if (type != DataType.LONG) throw new TypeMismatchException();
        // A null or non-numeric srcValue throws the unchecked NumberFormatException here, not
        // TypeMismatchException.
        return Long.parseLong(srcValue);
    }
}
