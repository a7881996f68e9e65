/*
 * Implements KeyValueStore over one SharedPreferences file, whose name is chosen once in the
 * constructor by scanning the app's shared_prefs directory. get returns null for a missing key,
 * and put and clear use apply, which updates memory at once and writes to disk in the background.
 */
package io.selvedex.sdk.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.component.AbxLog;

import java.io.File;

public final class SharedPrefsStore implements KeyValueStore {

    private Context context;
    private SharedPreferences sp;

    public SharedPrefsStore(Context context) {
        this.context = context;
        sp = context.getSharedPreferences(resolvePrefsName(),Context.MODE_PRIVATE);
    }

    /**
     * Picks the name in three steps: the exact file shared_prefs:io.selvedex.xml wins; failing
     * that, the first file whose name contains shared_prefs: and holds a string under
     * abx_data_registry_v1; failing that, the default.
     */
    private String resolvePrefsName() {
        final String DEFAULT_PREFS_NAME = "shared_prefs:io.selvedex";
        String prefsDir = context.getApplicationInfo().dataDir + "/shared_prefs/";
        AbxLog.d("SharedPreference Path: " +  prefsDir, true);

        File directory = new File(prefsDir);
        // listFiles returns null when the directory does not exist yet, which leads to the default
        // name.
        File[] files = directory.listFiles();
        String fileName = DEFAULT_PREFS_NAME;

        if(files != null && files.length > 0) {
            AbxLog.d("SharedPreference Size: " + files.length, true);

            for (File file: files) {
                if(file.getName().equals("shared_prefs:io.selvedex.xml")) {
                    fileName = "shared_prefs:io.selvedex";
                    AbxLog.d("Selected fileName: " + file.getName(), true);
                    return fileName;
                }
            }

            // Fall back to any prefs file that already holds the data registry
            for (File file: files) {
                if(file.getName().contains("shared_prefs:")) {
                    AbxLog.d("FileName: " + file.getName(), true);
                    // getSharedPreferences takes the name without .xml, so shared_prefs:x.xml is
                    // opened as shared_prefs:x.
                    String selectedFileName = file.getName().replace(".xml","");
                    SharedPreferences sharedPreferences = context.getSharedPreferences(selectedFileName, Context.MODE_PRIVATE);
                    if(sharedPreferences != null) {
                        String registryData = sharedPreferences.getString("abx_data_registry_v1",null);
                        if(registryData != null) {
                            AbxLog.d("Selected fileName: " + selectedFileName, true);
                            return selectedFileName;
                        }
                    }
                }
            }
        }

        return fileName;
    }


    @Override
    public String get(String key) {
        return sp.getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    @Override
    public void clear() {
        sp.edit().clear().apply();
    }
}
