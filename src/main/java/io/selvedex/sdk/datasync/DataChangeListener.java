/*
 * Receives the whole SettingValue that was stored, so the key and the new value arrive in one
 * call.
 */
package io.selvedex.sdk.datasync;

import io.selvedex.sdk.storage.SettingValue;

/**
 * Called by DataRegistry.putUnit when a value of the key it listens to is stored.
 */
public interface DataChangeListener {
    void onChange(SettingValue value);
}
