package com.obvavia.mudtoberfest.providers;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the app: mvn -q test -Dtest=ProviderRun -Dsql=FILE -Duri=URI. Runs the SQL file's statements
 * through the Sql update route, then prints the column names and every row of the URI's query.
 */
public class ProviderRun extends ProviderTestSupport {
    @Test
    public void run() throws Exception {
        String script = new String(Files.readAllBytes(Paths.get(System.getProperty("sql"))), StandardCharsets.UTF_8);
        for (String statement : script.split(";"))
            if (!statement.trim().isEmpty())
                sql(statement);
        try (Cursor c = resolver().query(Uri.parse(System.getProperty("uri")), null, null, null, null)) {
            System.out.println(String.join(" | ", c.getColumnNames()));
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = c.getString(i);
                System.out.println(String.join(" | ", row));
            }
        }
    }
}
