package com.obvavia.mudtoberfest;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The event app's Application: the client's own event and its database version.
 */
public class EventApplication extends Application {
    /** The event id of the client's own skin. */
    private static final String CLIENT_EVENT_ID = "mudtoberfest";
    /** The preference that keeps the client database version. */
    public static final String DATABASE_VERSION = "DatabaseVersion";
    /** The database version read when none is set. */
    public static final int NO_DATABASE_VERSION = -100;

    public static String getClientEventID() {
        return CLIENT_EVENT_ID;
    }

    /** The client database version kept in the app's preferences, NO_DATABASE_VERSION when none is set. */
    public static int getDatabaseVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(DATABASE_VERSION, NO_DATABASE_VERSION);
    }
}
