/*
 * Builds a skin's database file name from the skin and an optional version. When SQLiteOpenHelper
 * finds the file new, it creates the tables by running the raw schema script one statement at a
 * time.
 */
package com.obvavia.mudtoberfest.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvavia.mudtoberfest.EventApplication;
import com.obvavia.mudtoberfest.R;

import java.util.Scanner;

/**
 * Opens a skin's SQLite database, skin.sqlite or skin_VERSION.sqlite, and creates its schema
 * (res/raw/schema.sql) on first open.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper runs onCreate only for a file that has no schema version yet, so later
     * edits to schema.sql never reach existing files.
     */
    private static final int SCHEMA_VERSION = 1;

    private final Context mContext;

    public DBHelper(Context context, String skin) {
        this(context, skin, EventApplication.NO_DATABASE_VERSION);
    }

    public DBHelper(Context context, String skin, int version) {
        // For skin child, version 7 gives child_7.sqlite, and NO_DATABASE_VERSION (-100) gives
        // child.sqlite.
        super(context, version == EventApplication.NO_DATABASE_VERSION
                       ? String.format("%1$s.sqlite", skin)
                       : String.format("%1$s_%2$s.sqlite", skin, version), null, SCHEMA_VERSION);
        mContext = context;
    }

    public String getDBName() {
        return getDatabaseName();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (Scanner statements = new Scanner(mContext.getResources().openRawResource(R.raw.schema), "UTF-8")) {
            // execSQL runs one statement per call, so the script is cut at each semicolon.
            statements.useDelimiter(";");
            while (statements.hasNext()) {
                String sql = statements.next().trim();
                // Skips blank pieces, such as the text after the final semicolon.
                if (!sql.isEmpty())
                    db.execSQL(sql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
