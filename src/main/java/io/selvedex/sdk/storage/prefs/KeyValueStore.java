/*
 * Contract for a string store with get and put by key and a clear of the whole store.
 */
package io.selvedex.sdk.storage.prefs;

/**
 * A persistent store of strings by key.
 */
public interface KeyValueStore {
    String get(String key);

    void put(String key, String value);

    void clear();
}
