/*
 * Static access to the framework's private preferences file, plugin_framework. createInstance must
 * run first, because sPreferences stays null until then and every getter and putter reads it.
 * putInt writes with apply, so later reads see the value at once while the disk write finishes in
 * the background.
 */
package letv.plugin.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The framework's own preferences file.
 */
public final class SharedPreferencesManager {

    private static final String PREFERENCES_NAME = "plugin_framework";

    private static SharedPreferences sPreferences;

    private SharedPreferencesManager() {
    }

    public static void createInstance(Context context) {
        sPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return sPreferences.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        sPreferences.edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sPreferences.getBoolean(key, defValue);
    }
}
