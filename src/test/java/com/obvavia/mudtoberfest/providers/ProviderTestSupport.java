package com.obvavia.mudtoberfest.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvavia.mudtoberfest.EventApplication;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reaches the provider the way the app does: through the ContentResolver of the application that
 * Robolectric starts from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProviderTestSupport {
    static Uri uri(String path) {
        return Uri.parse("content://com.obvavia.mudtoberfest/" + path);
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Runs each statement through the provider's Sql update route. */
    static void sql(String... statements) {
        for (String statement : statements) {
            ContentValues values = new ContentValues();
            values.put("sql", statement);
            if (resolver().update(uri("sql"), values, null, null) != 1)
                throw new AssertionError("SQL failed: " + statement);
        }
    }

    /** The value of the projection expression in each row of the path's query, sorted. */
    static List<String> column(String path, String expression) {
        return column(path, expression, null);
    }

    static List<String> column(String path, String expression, String selection) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver().query(uri(path), new String[] { expression }, selection, null, null)) {
            while (c.moveToNext())
                values.add(c.getString(0));
        }
        values.sort(Comparator.nullsFirst(Comparator.naturalOrder()));
        return values;
    }

    /** The first column of each row of a raw SELECT through the Sql query route, sorted. */
    static List<String> select(String sql) {
        return column("sql", "", sql);
    }

    /** The column names of the path's query. */
    static List<String> columns(String path) {
        try (Cursor c = resolver().query(uri(path), null, null, null, null)) {
            return Arrays.asList(c.getColumnNames());
        }
    }

    /** Sets an int in the client skin's settings. */
    static void setting(String key, int value) {
        RuntimeEnvironment.getApplication()
                          .getSharedPreferences("settings_" + EventApplication.getClientEventID(), 0)
                          .edit().putInt(key, value).commit();
    }

    static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return values;
    }
}
