/*
 * Seeds tables through the raw Sql route and then checks what the provider's schedule, map and
 * beacon paths return, with extra rows in each fixture that the filtered queries must leave out.
 * The flag, layer and drop-pin cases also check update and delete counts, so later queries see the
 * changed rows.
 */
package com.obvavia.mudtoberfest.providers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;

/** Schedule, maps and beacons. */
public class ScheduleMapsBeaconsTest extends ProviderTestSupport {
    @Test
    public void scheduleGivesIntervalsTimespansAndTimes() {
        sql("INSERT INTO Instances (_id, Active) VALUES (1, 1)",
            "INSERT INTO Locations (_id, InstanceID) VALUES (1, 1), (2, 1)",
            "INSERT INTO Events (_id, LocationID, DataTypeIndex, Name) VALUES (1, 1, 1, 'Tug'), (2, 2, 1, 'Race'), (3, 1, 2, 'Dance')",
            "INSERT INTO TimeIntervals (_id, InstanceID, StartDate, EndDate, Name) VALUES (1, 1, 100, 200, 'Friday'), (2, 1, 200, 300, 'Saturday')",
            "INSERT INTO Times (_id, StartDate) VALUES (1, 120), (2, 150), (3, 180), (4, 250)",
            "INSERT INTO TimeAssociations (TimeID, ParentID, ParentType) VALUES (1, 1, 1), (2, 2, 1), (3, 3, 1), (4, 1, 1), (2, 7, 2)");
        // Both intervals belong to instance 1, so the list holds both.
        assertEquals(asList("Friday", "Saturday"), column("timeintervals/1", "Name"));
        // Times 120, 150 and 180 fall in Friday's 100–200 span and tie one time to each event, so
        // all three names appear once; Tug's 250 time lies in Saturday.
        assertEquals(asList("Dance", "Race", "Tug"), column("timespan/1/events/index/0/interval/1", "E.Name"));
        // Index 1 drops Dance, the only event with DataTypeIndex 2.
        assertEquals(asList("Race", "Tug"), column("times/1/events/index/1/interval/1", "E.Name"));
        // Parent id 1 narrows the Friday list to event 1, Tug.
        assertEquals(asList("Tug"), column("timespanforparent/1/events/index/1/interval/1/8/parentid/1", "E.Name"));
        // Only association (2, 7, 2) matches, and time 2 starts at 150.
        assertEquals(asList("150"), column("timeassociations/1/parentid/7/parenttype/2", "StartDate"));
    }

    @Test
    public void mapsGiveLayersAnnotationsAndSearchAndKeepPins() {
        sql("INSERT INTO Maps (_id, FileName, Name) VALUES (1, 'grounds.png', 'Grounds'), (2, 'town.png', 'Town')",
            "INSERT INTO MapLayers (_id, MapID, Name) VALUES (1, 1, 'Food'), (2, 1, 'Stages'), (3, 2, 'Streets')",
            "INSERT INTO MapAnnotations (LayerID, Name) VALUES (1, 'O''Neil''s grill'), (2, 'Main stage'), (3, 'O''Neil street')");
        // The map is found by its file name rather than its id.
        assertEquals(asList("Grounds"), column("tiledmap/grounds.png", "Name"));
        assertEquals(asList("Food", "Stages"), column("tiledmaplayers/1", "Name"));
        assertEquals(asList("Main stage"), column("tiledmapannotations/2", "Name"));
        // Padded and quoted search text still finds the grill, while the street, on map 2's layer,
        // is left out.
        assertEquals(asList("O'Neil's grill"), column("tiledmapsearch/1/search/" + Uri.encode(" O'Neil "), "MapAnnotations.Name"));
        assertEquals(1, resolver().update(uri("tiledmaplayer/2"), values("Name", "Music"), null, null));
        assertEquals(asList("Food", "Music"), column("tiledmaplayers/1", "Name"));

        // Both flags go through the map-1 path, but only the MapID 1 row shows in its list below.
        resolver().insert(uri("tiledmapflags/1"), values("MapID", 1, "Name", "Car"));
        resolver().insert(uri("tiledmapflags/1"), values("MapID", 2, "Name", "Tent"));
        // The selection limits the rename to Car, so one row changes.
        assertEquals(1, resolver().update(uri("tiledmapflags/1"), values("Name", "Van"), "Name = ?", new String[] { "Car" }));
        assertEquals(asList("Van"), column("tiledmapflags/1", "Name"));
        // Removing Van leaves map 1's list empty; the Tent row was never in it.
        assertEquals(1, resolver().delete(uri("tiledmapflags/1"), "Name = 'Van'", null));
        assertEquals(asList(), column("tiledmapflags/1", "Name"));

        Uri pin = resolver().insert(uri("ctmapdroppins/0"), values("Name", "Meet here"));
        // The pin's id comes from the last segment of the Uri that insert returned.
        assertEquals(1, resolver().update(uri("ctmapdroppins/" + pin.getLastPathSegment()), values("Name", "Meet there"), null, null));
        assertEquals(asList("Meet there"), select("SELECT Name FROM CTMapDropPins"));
        assertEquals(1, resolver().delete(uri("ctmapdroppins/0"), "Name = 'Meet there'", null));
    }

    @Test
    public void beaconsGiveTimesGroupsAndLogs() {
        sql("INSERT INTO BeaconGroups (_id, Name) VALUES (1, 'Gates'), (2, 'Bars')",
            "INSERT INTO Beacons (_id, BeaconGroupID, Identifier, Name) VALUES (1, 1, 1001, 'North gate'), (2, 2, 1002, 'Bar')",
            "INSERT INTO Times (_id, StartDate) VALUES (1, 500)",
            "INSERT INTO TimeAssociations (TimeID, ParentID, ParentType) VALUES (1, 1, 10)");
        // Lookup goes by Identifier 1001, not _id, and joins the beacon to its group.
        assertEquals(asList("North gate|Gates"), column("beacon/1001", "Beacons.Name || '|' || BeaconGroups.Name"));
        // The time links to beacon _id 1 with ParentType 10, reached here through identifier 1001.
        assertEquals(asList("500"), column("beacontimes/1001", "StartDate"));
        assertEquals(asList("Bars", "Gates"), column("beacongroups", "Name"));

        for (int createdAt : new int[] { 10, 20, 30 })
            resolver().insert(uri("beaconlogs/1/since/0/type/1"), values("BeaconID", 1, "CreatedAt", createdAt, "LogType", 1));
        // The type-2 log and the beacon-2 log at 40 must both be filtered out below.
        resolver().insert(uri("beaconlogs/1/since/0/type/1"), values("BeaconID", 1, "CreatedAt", 40, "LogType", 2));
        resolver().insert(uri("beaconlogs/1/since/0/type/1"), values("BeaconID", 2, "CreatedAt", 40, "LogType", 1));
        // Since 15 drops the log at 10, leaving 20 and 30.
        assertEquals(asList("20", "30"), column("beaconlogs/1/since/15/type/1", "CreatedAt"));
        assertEquals(asList("30"), column("beaconlogsgroups/1/since/25/type/1", "lb.CreatedAt"));
    }
}
