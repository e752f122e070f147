package com.obvavia.mudtoberfest.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvavia.mudtoberfest.EventApplication;
import com.obvavia.mudtoberfest.enums.DataType;
import com.obvavia.mudtoberfest.enums.DetailSettingsFlags;
import com.obvavia.mudtoberfest.enums.UserDataFlags;

/**
 * The app's preferences: the selected skin in the default preferences, and each skin's settings in
 * preferences of their own. A list's or detail view's flags are kept as an int under
 * "UserDataFlags_{dataType}_{dataTypeIndex}" and "DetailSettingsFlags_{dataType}_{dataTypeIndex}".
 */
public class SeedPreferences {
    public static final String SELECTED_SKIN = "SelectedSkin";

    /* The settings that getSettings last returned, which hasFlag reads. */
    private static SeedPreferences sCurrentSettings;

    private final SharedPreferences mPrefs;

    private SeedPreferences(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /** The selected skin (event id), the client's own event by default. */
    public static String getSelectedSkin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getString(SELECTED_SKIN, EventApplication.getClientEventID());
    }

    /** The settings of the given skin; they become the ones hasFlag reads. */
    public static SeedPreferences getSettings(Context context, String skin) {
        sCurrentSettings = new SeedPreferences(context.getSharedPreferences("settings_" + skin, Context.MODE_PRIVATE));
        return sCurrentSettings;
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public static boolean hasFlag(DataType dataType, int dataTypeIndex, UserDataFlags flag) {
        return hasFlag("UserDataFlags_", dataType, dataTypeIndex, flag.toInt());
    }

    public static boolean hasFlag(DataType dataType, int dataTypeIndex, DetailSettingsFlags flag) {
        return hasFlag("DetailSettingsFlags_", dataType, dataTypeIndex, flag.toInt());
    }

    private static boolean hasFlag(String prefix, DataType dataType, int dataTypeIndex, int flag) {
        return sCurrentSettings != null
            && (sCurrentSettings.getInt(prefix + dataType + "_" + dataTypeIndex, 0) & flag) != 0;
    }
}
