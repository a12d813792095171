/*
 * Persists the app's options in one private SharedPreferences file through static typed getters
 * and setters keyed by the string constants below. Each getter first writes the given default when
 * the key is absent, so a value read once stays stored even if a later caller passes a different
 * default. Every setter saves with apply.
 */
package com.sybevia.sharks3d;

import android.content.Context;
import android.content.SharedPreferences;

final class Settings {
    private static final String PREFS_NAME = "sharks3d";
    static final String cameraMode = "cameraMode";
    static final String fishSchools = "fishSchools";
    static final String fovFactor = "fovFactor";
    static final String pilotFish = "pilotFish";
    static final String remoras = "remoras";
    static final String sceneNumber = "sceneNumber";
    static final String seaweeds = "seaweeds";
    static final String sharkNumber = "sharkNumber";

    /**
     * Reading an absent key stores def and returns it; apply updates the in-memory preferences
     * before the disk write finishes, so the read that follows already sees def.
     */
    static boolean getBoolean(String name, boolean def) {
        SharedPreferences prefs = getPrefs();
        if (!prefs.contains(name)) {
            putBoolean(name, def);
        }
        return prefs.getBoolean(name, def);
    }

    static int getInt(String name, int def) {
        SharedPreferences prefs = getPrefs();
        if (!prefs.contains(name)) {
            putInt(name, def);
        }
        return prefs.getInt(name, def);
    }

    /**
     * Depends on SharksApplication.onCreate having stored the application context; before that,
     * getContext returns null and this call fails.
     */
    static SharedPreferences getPrefs() {
        return SharksApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String getString(String name, String def) {
        SharedPreferences prefs = getPrefs();
        if (!prefs.contains(name)) {
            putString(name, def);
        }
        return prefs.getString(name, def);
    }

    static void putBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    static void putInt(String name, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(name, value);
        editor.apply();
    }

    static void putString(String name, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(name, value);
        editor.apply();
    }
}
