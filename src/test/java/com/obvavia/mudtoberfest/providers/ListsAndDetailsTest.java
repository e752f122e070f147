/*
 * Checks the list and detail routes of the content provider against a fixed set of instances,
 * events, times, items, images and user data written before each test. Skin settings turn optional
 * joins on or off: user data columns, custom list headers, notes and hiding past events. Each test
 * then asserts which rows and columns the queries return.
 */
package com.obvavia.mudtoberfest.providers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

/** Content lists, lists under a parent and detail queries. */
public class ListsAndDetailsTest extends ProviderTestSupport {
    @Before
    public void putRows() {
        // Instance 3 is inactive. Events reach an instance only through their location. Event 1
        // has two time associations, event 2 has one, and event 3 has none.
        sql("INSERT INTO Instances (_id, Name, Active) VALUES (1, 'Main', 1), (2, 'Other', 1), (3, 'Closed', 0)",
            "INSERT INTO Locations (_id, InstanceID, Name) VALUES (1, 1, 'Mud pit'), (2, 2, 'Far field')",
            "INSERT INTO Events (_id, LocationID, DataTypeIndex, Name) VALUES (1, 1, 1, 'Tug of war'), (2, 2, 1, 'Far race'), (3, 1, 1, 'Untimed')",
            "INSERT INTO Times (_id, StartDate, EndDate) VALUES (1, 1790000000, 1790003600), (2, 1790086400, 1790090000)",
            "INSERT INTO TimeAssociations (_id, TimeID, ParentID, ParentType) VALUES (1, 1, 1, 1), (2, 2, 1, 1), (3, 1, 2, 1)",
            "INSERT INTO Items (_id, InstanceID, DataTypeIndex, Name) VALUES (1, 1, 1, 'Mud run'), (2, 2, 1, 'Other item'),"
                + " (3, 0, 1, 'Everywhere'), (4, 1, 2, 'Index two'), (5, 3, 1, 'Closed item')",
            "INSERT INTO Participants (EventID, ItemID) VALUES (1, 1), (2, 4)",
            "INSERT INTO Images (_id, FileName) VALUES (1, 'mud.png'), (2, 'other.png')",
            "INSERT INTO ImageAssociations (ImageID, ParentID, ParentType, IsDefault) VALUES (1, 1, 2, 1), (2, 1, 2, 0)",
            "INSERT INTO UserData (ParentID, ParentType, Favorite) VALUES (1, 2, 1), (2, 1, 1)",
            "INSERT INTO UserDataTotals (ParentID, ParentType, TotalFavorites) VALUES (1, 2, 7)");
    }

    @Test
    public void contentListFiltersInstanceAndIndexWithDefaultImageAndUserData() {
        // Keeps items of instance 1 or 0 at index 1. Other item (instance 2), Index two (index 2)
        // and Closed item (inactive instance 3) are dropped.
        assertEquals(asList("Everywhere", "Mud run"), column("list/1/type/2/index/1", "Items.Name"));
        // Mud run takes the image marked IsDefault (mud.png), not other.png. Everywhere has no
        // image, yet still appears with NULL.
        assertEquals(asList(null, "mud.png"), column("list/1/type/2/index/1", "Images.FileName"));
        assertFalse(columns("list/1/type/2/index/1").contains("Favorite"));
        // 1 | 8 = 9 sets FavoritesEnabled and TotalFavoritesEnabled under the key for data type
        // Item (2), index 1.
        setting("UserDataFlags_2_1", 1 | 8);
        assertEquals(asList("1|7"), column("list/1/type/2/index/1", "Favorite || '|' || TotalFavorites", "Items._id = 1"));
        // Index 0 applies no index filter, so Index two appears beside Mud run.
        assertEquals(asList("Index two", "Mud run"), column("list/1/type/2/index/0", "Items.Name", "Items.InstanceID = 1"));
    }

    @Test
    public void everyListTypeFiltersByItsIndexColumn() {
        String[] tables = { "SubItems", "Sponsors", "Vendors", "VendorItems", "Lists" };
        for (int type = 3; type <= 7; type++) {
            String table = tables[type - 3];
            // Lists rows carry their index in ListNumber; the other types use DataTypeIndex.
            String index = type == 7 ? "ListNumber" : "DataTypeIndex";
            sql("INSERT INTO " + table + " (_id, InstanceID, " + index + ", Name) VALUES (1, 1, 4, 'four'), (2, 1, 5, 'five')");
            assertEquals(table, asList("four"), column("list/1/type/" + type + "/index/4", table + ".Name"));
        }
        // Tug of war appears once for each of its two times. Far race belongs to instance 2, and
        // Untimed has no time.
        assertEquals(asList("Tug of war", "Tug of war"), column("list/1/type/1/index/1", "Events.Name"));
    }

    @Test
    public void listsUnderAParentKeepTheParentsRows() {
        sql("INSERT INTO SubItems (_id, ItemID, Name) VALUES (1, 1, 'Lap one'), (2, 4, 'Lap two')",
            "INSERT INTO VendorItems (_id, VendorID, Name) VALUES (1, 9, 'Boots'), (2, 8, 'Socks')");
        // Events under location 1 come back once per time, and Untimed, which has no time, is left
        // out.
        assertEquals(asList("Tug of war", "Tug of war"), column("parentlist/1/type/1/index/0/parenttype/8/parentid/1", "Events.Name"));
        // Items under an event are found through Participants, so event 1 yields only Mud run.
        assertEquals(asList("Mud run"), column("parentlist/1/type/2/index/0/parenttype/1/parentid/1", "Items.Name"));
        assertEquals(asList("Lap one"), column("embeddedlist/1/type/3/index/0/parenttype/2/parentid/1", "SubItems.Name"));
        assertEquals(asList("Boots"), column("embeddedlist/1/type/6/index/0/parenttype/5/parentid/9", "VendorItems.Name"));
    }

    @Test
    public void detailQueriesJoinTimesUserDataAndMaps() {
        sql("INSERT INTO Maps (_id, FileName) VALUES (1, 'grounds.png')",
            "INSERT INTO MapLayers (_id, MapID) VALUES (1, 1)",
            "INSERT INTO MapAnnotations (LayerID, ParentID, ParentType, Name) VALUES (1, 1, 8, 'Pit pin'), (1, 1, 2, 'Run pin')",
            "INSERT INTO SubItems (_id, Name) VALUES (1, 'Lap')", "INSERT INTO Sponsors (_id, Name) VALUES (1, 'Boots Co')",
            "INSERT INTO Vendors (_id, Name) VALUES (1, 'Stall')", "INSERT INTO VendorItems (_id, Name) VALUES (1, 'Socks')",
            "INSERT INTO Lists (_id, ListNumber, Name) VALUES (1, 3, 'Rules')");
        // The detail query reads its flags under index 0; value 1 turns on favorites for events.
        setting("UserDataFlags_1_0", 1);
        // Time association 2 gives the later start, 1790086400, and grounds.png is the only map
        // file in the data.
        assertEquals(asList("1790086400|1|grounds.png"), column("event/1/timeassociation/2", "StartDate || '|' || Favorite || '|' || Maps.FileName"));
        assertEquals(asList("1790000000|Mud run|mud.png"), column("eventwithiteminfo/1/timeassociation/1", "StartDate || '|' || Items.Name || '|' || Images.FileName"));
        setting("UserDataFlags_2_0", 1 | 8);
        // Flags 9 under Item index 0 bring Favorite 1 and TotalFavorites 7. Run pin is the
        // annotation with ParentType 2 and ParentID 1.
        assertEquals(asList("Mud run|1|7|Run pin"), column("item/1", "Items.Name || '|' || Favorite || '|' || TotalFavorites || '|' || MapAnnotations.Name"));
        assertEquals(asList("Lap"), column("subitem/1", "SubItems.Name"));
        assertEquals(asList("Boots Co"), column("sponsor/1", "Sponsors.Name"));
        assertEquals(asList("Stall"), column("vendor/1", "Vendors.Name"));
        assertEquals(asList("Socks"), column("vendoritem/1", "VendorItems.Name"));
        assertEquals(asList("Rules"), column("genericlistitem/3/item/1", "Lists.Name"));
    }

    @Test
    public void eventListsNeedTimesAndHidePastEventsWhenSet() {
        // Seconds, because StartDate values are stored in epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        // Time 1 becomes two days past and time 2 one day ahead.
        sql("UPDATE Times SET StartDate = " + (now - 2 * 86400) + " WHERE _id = 1",
            "UPDATE Times SET StartDate = " + (now + 86400) + " WHERE _id = 2",
            "INSERT INTO Sponsors (_id, InstanceID, Name) VALUES (1, 1, 'Untimed sponsor')");
        assertFalse(column("list/1/type/1/index/0", "Events.Name").contains("Untimed"));
        // Only events need a time; an untimed sponsor is still listed.
        assertEquals(asList("Untimed sponsor"), column("list/1/type/4/index/0", "Sponsors.Name"));
        assertEquals(2, column("list/1/type/1/index/0", "Times._id").size());
        setting("HidePastEvents", 1);
        // With HidePastEvents set, time 1 drops out and only time 2 is left.
        assertEquals(asList("2"), column("list/1/type/1/index/0", "Times._id"));
    }

    @Test
    public void customListHeaderJoinedOnlyWhenSet() {
        sql("INSERT INTO CustomListHeaders (_id, DataType, InstanceID, Name) VALUES (1, 2, 0, 'Races')",
            "UPDATE Items SET CustomListHeaderID = 1 WHERE _id = 1");
        assertFalse(columns("list/1/type/2/index/1").contains("DataType"));
        // 1 is the ordinal of ListHeaderType.Custom; any other value reads as None.
        setting("ListHeaderType_2_1", 1);
        // Left join: Everywhere has no header and keeps a NULL name, while Mud run gets Races.
        assertEquals(asList(null, "Races"), column("list/1/type/2/index/1", "CustomListHeaders.Name"));
        // The embedded list does not join headers, even though the same type and index are set to
        // Custom.
        assertFalse(columns("embeddedlist/1/type/2/index/1/parenttype/1/parentid/1").contains("DataType"));
    }

    @Test
    public void notesJoinedOnlyWithUseNotes() {
        sql("INSERT INTO Notes (ParentID, ParentType, Note) VALUES (1, 2, 'Bring boots')");
        assertFalse(columns("item/1").contains("Note"));
        setting("DetailSettingsFlags_2_0", 1);
        // DetailSettingsFlags value 1 is UseNotes, which brings the Notes column into the item
        // detail.
        assertEquals(asList("Bring boots"), column("item/1", "Note"));
    }
}
