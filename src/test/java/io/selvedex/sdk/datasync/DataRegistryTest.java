/*
 * Checks the settings registry on its own, over the app's shared preferences. A saved value
 * outlives the registry instance that wrote it, a write of lower priority does not replace a
 * stored value, and key listeners fire only while notifyEnabled is set.
 */
package io.selvedex.sdk.datasync;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import io.selvedex.sdk.component.DefaultLogger;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.storage.prefs.SharedPrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataRegistryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedValueIsReadBackByNewRegistryAndLowerPriorityDoesNotReplace() {
        DataRegistry registry = new DataRegistry(new SharedPrefsStore(context), new DefaultLogger());
        registry.putUnit(new SettingValue(StorageKey.STRING_APPKEY, "key-1", 5, "test", true));
        // Priority 3 is below the stored 5, so key-1 stays and is what a fresh registry reads
        // back.
        registry.putUnit(new SettingValue(StorageKey.STRING_APPKEY, "key-2", 3, "test", true));
        registry.putUnit(new SettingValue(StorageKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L, 5, "test", true));
        registry.save();

        // A second registry on a new SharedPrefsStore sees only what save() wrote.
        DataRegistry reloaded = new DataRegistry(new SharedPrefsStore(context), new DefaultLogger());
        assertEquals("key-1", reloaded.getString(StorageKey.STRING_APPKEY, null));
        assertEquals(1L, reloaded.getLong(StorageKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0));
    }

    @Test
    public void listenerFiresOnlyWhenNotificationsAreOn() {
        DataRegistry registry = new DataRegistry(new SharedPrefsStore(context), new DefaultLogger());
        List<String> seen = new ArrayList<>();
        registry.addListener(StorageKey.STRING_ADID, value -> seen.add(value.srcValue));
        // notifyEnabled is still off here, so this put stores a but does not reach the listener.
        registry.putUnit(new SettingValue(StorageKey.STRING_ADID, "a", 5, "test", false));
        registry.notifyEnabled = true;
        registry.putUnit(new SettingValue(StorageKey.STRING_ADID, "b", 5, "test", false));
        assertEquals(List.of("b"), seen);
    }
}
