// Stand-in for Tencent MMKV (com.tencent:mmkv): its native library does not load on the JVM.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A key-value store with MMKV's calls used by the app. Each instance keeps its values in the
 * SharedPreferences file named after its id, so they outlive the process like MMKV's files do.
 */
public class MMKV {

    private static final String DEFAULT_ID = "mmkv.default";

    private static Context appContext;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Must be called once, with the application context, before any instance is used. */
    public static String initialize(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_ID);
    }

    public static MMKV mmkvWithID(String mmapID) {
        if (appContext == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        synchronized (instances) {
            MMKV kv = instances.get(mmapID);
            if (kv == null) {
                kv = new MMKV(appContext.getSharedPreferences(mmapID, Context.MODE_PRIVATE));
                instances.put(mmapID, kv);
            }
            return kv;
        }
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /** A null value removes the key. */
    public MMKV putString(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
        return this;
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public MMKV putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        return this;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public MMKV putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        return this;
    }

    public void removeValueForKey(String key) {
        prefs.edit().remove(key).apply();
    }
}
