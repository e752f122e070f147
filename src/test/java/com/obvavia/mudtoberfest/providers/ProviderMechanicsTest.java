/*
 * Checks the content provider's raw SQL route, MIME types, batches, per-call database choice and
 * errors. The selected skin and database version are written to the default preferences between
 * calls, and each later operation is expected to open the database those values name.
 */
package com.obvavia.mudtoberfest.providers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.database.SQLException;
import android.preference.PreferenceManager;

import com.obvavia.mudtoberfest.EventApplication;
import com.obvavia.mudtoberfest.util.SeedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Raw SQL, MIME types, batches, skin and database switching, and errors. */
public class ProviderMechanicsTest extends ProviderTestSupport {
    @Test
    public void rawSqlRunsAndBadSqlIsLogged() {
        sql("INSERT INTO Settings (Name, Value) VALUES ('Theme', 'Mud')");
        assertEquals(asList("Mud"), select("SELECT Value FROM Settings WHERE Name = 'Theme'"));
        // Bad SQL through the query route gives a null cursor instead of an exception.
        assertNull(resolver().query(uri("sql"), null, "SELECT nothing FROM nowhere", null, null));
        // Bad SQL through the update route reports zero rows instead of throwing.
        assertEquals(0, resolver().update(uri("sql"), values("sql", "DELETE FROM nowhere"), null, null));
    }

    @Test
    public void mimeTypesFollowTheRouteAndListType() {
        assertEquals("vnd.android.cursor.dir/vnd.seedlabs.ad", resolver().getType(uri("ads/1")));
        // On list routes, the path's type number picks the MIME subtype: type 1 gives event, and
        // type 7 gives list.
        assertEquals("vnd.android.cursor.dir/vnd.seedlabs.event", resolver().getType(uri("list/1/type/1/index/0")));
        assertEquals("vnd.android.cursor.dir/vnd.seedlabs.list", resolver().getType(uri("parentlist/1/type/7/index/0/parenttype/2/parentid/1")));
        assertEquals("vnd.android.cursor.item/vnd.seedlabs.item", resolver().getType(uri("item/1")));
        assertEquals("vnd.android.cursor.dir/vnd.seedlabs.menuitem", resolver().getType(uri("slidingmenu/1")));
    }

    @Test
    public void batchAppliesItsOperationsOrNoneOfThem() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(uri("weather/1")).withValue("InstanceID", 1).withValue("Name", "Rain").build());
        operations.add(ContentProviderOperation.newUpdate(uri("sql")).withValue("sql", "UPDATE WeatherItems SET Name = 'Storm'").build());
        ContentProviderResult[] results = resolver().applyBatch("com.obvavia.mudtoberfest", operations);
        // The first weather row gets id 1, and the raw SQL update reports its one changed row.
        assertEquals("1", results[0].uri.getLastPathSegment());
        assertEquals(1, (int) results[1].count);
        assertEquals(asList("Storm"), column("weather/1", "Name"));
        // The new middle operation fails. Storm still being the only name shows that the batch's
        // first insert was undone too.
        operations.add(1, ContentProviderOperation.newInsert(uri("weather/1")).withValue("NoSuchColumn", 1).build());
        assertThrows(SQLException.class, () -> resolver().applyBatch("com.obvavia.mudtoberfest", operations));
        assertEquals(asList("Storm"), column("weather/1", "Name"));
    }

    @Test
    public void skinAndVersionChooseTheDatabaseOfEachOperation() throws Exception {
        String client = EventApplication.getClientEventID();
        int none = EventApplication.NO_DATABASE_VERSION;
        sql("INSERT INTO WeatherItems (InstanceID, Name) VALUES (1, 'Main rain')");
        useSkin("child", none);
        // This write goes into the child skin's database, not the client's.
        resolver().insert(uri("weather/1"), values("InstanceID", 1, "Name", "Child rain"));
        resolver().insert(uri("userdatatotals"), values("ParentID", 1, "TotalVotes", 1));
        useSkin(client, none);
        // The client's database never saw Child rain.
        assertEquals(asList("Main rain"), column("weather/1", "Name"));
        useSkin("child", 7);
        // Under child, version 7 still reaches the row written with no version, so the version
        // does not change the child's file.
        assertEquals(1, resolver().update(uri("userdatatotals"), values("TotalVotes", 2), "ParentID = 1", null));
        useSkin(client, none);
        assertEquals(1, resolver().delete(uri("weather/1"), "Name = 'Main rain'", null));
        useSkin(client, 7);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(uri("weather/1")).withValue("InstanceID", 1).withValue("Name", "Version rain").build());
        resolver().applyBatch("com.obvavia.mudtoberfest", operations);
        assertEquals(asList("Version rain"), column("weather/1", "Name"));
        // For the client's own skin, version 7 opens a file of its own.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(client + "_7.sqlite").exists());
        useSkin("child", 7);
        // The child skin under version 7 still reads the row written unversioned.
        assertEquals(asList("Child rain"), column("weather/1", "Name"));
    }

    @Test
    public void unknownUrisAndFailedInsertsThrow() {
        assertThrows(IllegalArgumentException.class, () -> resolver().query(uri("nothing/here"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver().getType(uri("nothing/here")));
        assertThrows(IllegalArgumentException.class, () -> resolver().update(uri("nothing/here"), values("a", 1), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver().delete(uri("nothing/here"), null, null));
        // A failed insert throws SQLException rather than returning a null uri.
        assertThrows(SQLException.class, () -> resolver().insert(uri("vendor/0"), values("NoSuchColumn", 1)));
    }

    /**
     * commit writes the preferences before it returns, so the next resolver call sees the new skin
     * and version.
     */
    private static void useSkin(String skin, int version) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                         .edit().putString(SeedPreferences.SELECTED_SKIN, skin).putInt(EventApplication.DATABASE_VERSION, version).commit();
    }
}
