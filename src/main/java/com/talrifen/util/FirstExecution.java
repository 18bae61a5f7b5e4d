/*
 * Keeps the updater's first-run flags as one SharedPreferences key each. Each getter reads its key
 * with a fixed default, and each setter writes that key with apply(). apply() updates the
 * in-memory copy at once and writes to disk in the background, so a read right after a set already
 * sees the new value.
 */
package com.talrifen.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * First-run flags of the updater, kept in the app's SharedPreferences so that they outlive the
 * process. A fresh install reads: first run, no engine update, update type "update", no
 * auto-update asked for by the runtime, no runtime permission request made.
 */
public class FirstExecution {

    /**
     * Renaming the file or any key below loses the values stored so far: reads fall back to their
     * defaults.
     */
    private static final String PREFERENCES_NAME = "FirstExecution";

    private static final String FIRST_EXE = "FirstExe";
    private static final String FIRST_EXE_UPDATE_ENGINE = "FirstExe_updateEngine";
    private static final String FIRST_EXE_UPDATED_ENGINE = "FirstExe_updatedEngine";
    private static final String FIRST_EXE_UPDATE_TYPE = "FirstExe_updateType";
    private static final String FIRST_EXE_ENABLE_AUTO_UPDATE = "FirstExe_enableAutoUpdate";
    private static final String RUNTIME_PERM_KEY = "RuntimePermKey";
    private static final String RUNTIME_PERM_RETRY_KEY = "RuntimePermRetryKey";

    private SharedPreferences preferences;

    public FirstExecution(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isFirstExe() {
        // Defaults to true until setFirstExe(false) is stored.
        return preferences.getBoolean(FIRST_EXE, true);
    }

    public void setFirstExe(boolean firstExe) {
        preferences.edit().putBoolean(FIRST_EXE, firstExe).apply();
    }

    public boolean getFirstExe_updateEngine() {
        return preferences.getBoolean(FIRST_EXE_UPDATE_ENGINE, false);
    }

    public void setFirstExe_updateEngine(boolean updateEngine) {
        preferences.edit().putBoolean(FIRST_EXE_UPDATE_ENGINE, updateEngine).apply();
    }

    public boolean isFirstExe_updatedEngine() {
        return preferences.getBoolean(FIRST_EXE_UPDATED_ENGINE, false);
    }

    public void setFirstExe_updatedEngine(boolean updatedEngine) {
        preferences.edit().putBoolean(FIRST_EXE_UPDATED_ENGINE, updatedEngine).apply();
    }

    public String getFirstExe_updateType() {
        // Defaults to "update" until a type is stored.
        return preferences.getString(FIRST_EXE_UPDATE_TYPE, "update");
    }

    public void setFirstExe_updateType(String updateType) {
        preferences.edit().putString(FIRST_EXE_UPDATE_TYPE, updateType).apply();
    }

    public boolean isFirstExe_enableAutoUpdate() {
        return preferences.getBoolean(FIRST_EXE_ENABLE_AUTO_UPDATE, false);
    }

    public void setFirstExe_enableAutoUpdate(boolean enableAutoUpdate) {
        preferences.edit().putBoolean(FIRST_EXE_ENABLE_AUTO_UPDATE, enableAutoUpdate).apply();
    }

    /**
     * The runtime's request for an update check holds for one start only.
     */
    public void reset_enableAutoUpdate() {
        // Stores false, so the request doesn't carry over to the next start.
        setFirstExe_enableAutoUpdate(false);
    }

    public boolean isRuntimePermKey() {
        // Both permission keys read false until set.
        return preferences.getBoolean(RUNTIME_PERM_KEY, false);
    }

    public void setRuntimePermKey(boolean runtimePermKey) {
        preferences.edit().putBoolean(RUNTIME_PERM_KEY, runtimePermKey).apply();
    }

    public boolean isRuntimePermRetryKey() {
        return preferences.getBoolean(RUNTIME_PERM_RETRY_KEY, false);
    }

    public void setRuntimePermRetryKey(boolean runtimePermRetryKey) {
        preferences.edit().putBoolean(RUNTIME_PERM_RETRY_KEY, runtimePermRetryKey).apply();
    }
}
