package net.zalsarix.app.util;

import java.util.Map;
import java.util.TreeMap;

import net.zalsarix.app.App;

/**
 * String preferences kept in App.getSettings().
 */
public class HSettings {

    public static String getString(String key, String defaultValue) {
        return App.getSettings().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        App.getSettings().edit().putString(key, value).apply();
    }

    // all stored preferences as "key: value", sorted by key, one a line or all on one line
    public static String getAll(boolean oneLine) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<>(App.getSettings().getAll()).entrySet()) {
            if (sb.length() > 0) sb.append(oneLine ? ", " : "\n");
            sb.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return sb.toString();
    }
}
