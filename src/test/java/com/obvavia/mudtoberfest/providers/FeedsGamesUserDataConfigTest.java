/*
 * Runs the content provider through a resolver and checks the feed, story, game, user data, note
 * and configuration routes against rows written straight into the database. Each assertion pins
 * down which rows a route keeps, or how many rows a write through that route touches.
 */
package com.obvavia.mudtoberfest.providers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;

import org.junit.Test;

/** Feeds and stories, games, user data and notes, and the app's configuration. */
public class FeedsGamesUserDataConfigTest extends ProviderTestSupport {
    @Test
    public void feedsAndStories() {
        sql("INSERT INTO FeedTypes (_id, Type, Name) VALUES (1, 3, 'News'), (2, 4, 'Photos')",
            "INSERT INTO Feeds (_id, FeedTypeID, Name) VALUES (1, 1, 'Mud news'), (2, 2, 'Mud pics'), (25261, 1, 'Ticker')",
            "INSERT INTO FeedinatorFeeds (Name) VALUES ('All feeds')",
            "INSERT INTO StoryCache (FeedID, Title) VALUES (25261, 'Gates open')");
        // Both feeds of the FeedTypes row with Type 3 come back, including 25261; Mud pics, whose
        // type is 4, is left out.
        assertEquals(asList("Mud news", "Ticker"), column("feeds/0/type/3", "Feeds.Name"));
        // Matches the Type column, not _id: no FeedTypes row has _id 4, yet Photos has Type 4.
        assertEquals(asList("Photos"), column("feedtype/4", "Name"));
        assertEquals(asList("All feeds"), column("feedinator", "Name"));
        // The new row's id comes back as the last segment of the returned uri.
        Uri story = resolver().insert(uri("story/0"), values("FeedID", 2, "Title", "Splash"));
        String id = story.getLastPathSegment();
        // The story reaches its feed type through its feed: FeedID 2 leads to Feeds row 2, then to
        // FeedTypeID 2, which is Photos.
        assertEquals(asList("Splash|Photos"), column("story/" + id, "Title || '|' || FeedTypes.Name"));
        assertEquals(asList("Gates open", "Splash"), column("stories", "Title"));
        // The ticker keeps only stories of feed 25261, so Splash, from feed 2, is missing.
        assertEquals(asList("Gates open"), column("ticker", "Title"));
        assertEquals(1, resolver().delete(uri("story/" + id), "_id = " + id, null));
        assertEquals(asList("Gates open"), column("stories", "Title"));
    }

    @Test
    public void gamesGiveTypesHuntsItemsAndCompletions() {
        sql("INSERT INTO Maps (_id, Name) VALUES (1, 'Grounds')",
            "INSERT INTO Games (_id, InstanceID, GameType, MapID, Name) VALUES (1, 1, 11, 1, 'Hunt'), (2, 0, 11, 0, 'Old hunt'),"
                + " (3, 1, 5, 0, 'Quiz'), (4, 2, 11, 0, 'Elsewhere')",
            "INSERT INTO ScavengerItems (_id, GameID, Name) VALUES (1, 1, 'Boot'), (2, 1, 'Hat'), (3, 2, 'Rope')");
        // Lists the distinct game types of instance 1 together with instance 0. Type 11 appears
        // once even though two games have it, and game 4 of instance 2 adds nothing.
        assertEquals(asList("11", "5"), column("gametypes/1", "GameType"));
        // One row per hunt of type 11 in instance 1 or 0, with its item count: Hunt has Boot and
        // Hat, Old hunt has Rope. Quiz (type 5) and Elsewhere (instance 2) are dropped.
        assertEquals(asList("Hunt|2", "Old hunt|1"), column("scavengerhunts/1", "Games.Name || '|' || COUNT(ScavengerItems._id)"));
        // One row per item of game 1, each carrying the game name and its map name.
        assertEquals(asList("Hunt|Grounds|Boot", "Hunt|Grounds|Hat"), column("scavengerhunt/1", "Games.Name || '|' || Maps.Name || '|' || ScavengerItems.Name"));
        assertEquals(asList("Boot", "Hat"), column("scavengerlist/1", "ScavengerItems.Name"));
        // The id in the returned uri finds the same row again for the delete through this route.
        Uri listed = resolver().insert(uri("scavengerlist/1"), values("FeedID", 0, "Title", "Found"));
        assertEquals(1, resolver().delete(uri("scavengerlist/1"), "_id = " + listed.getLastPathSegment(), null));
        assertEquals(asList("Hat"), column("scavengeritem/2", "ScavengerItems.Name"));
        // An update through the item route renames the item that the same route then reads.
        assertEquals(1, resolver().update(uri("scavengeritem/2"), values("Name", "Cap"), "_id = 2", null));
        assertEquals(asList("Cap"), column("scavengeritem/2", "ScavengerItems.Name"));
        // An insert through the item route records a completion, which the next check finds in
        // ScavCompletes.
        assertNotNull(resolver().insert(uri("scavengeritem/2"), values("ScavengerItemID", 2)));
        assertEquals(asList("2"), select("SELECT ScavengerItemID FROM ScavCompletes"));
    }

    @Test
    public void userDataIsScopedByTheParentInThePath() {
        // Both inserts are stored whatever the path says; the second one carries ParentType 4 even
        // though the path names type 2.
        resolver().insert(uri("userdata/parent/1/type/2"), values("ParentID", 1, "ParentType", 2, "Favorite", 1));
        resolver().insert(uri("userdata/parent/1/type/2"), values("ParentID", 1, "ParentType", 4, "Favorite", 1));
        // The query is limited to the path's parent and type, so only one of the two rows is
        // returned.
        assertEquals(asList("1"), column("userdata/parent/1/type/2", "Favorite"));
        // The update changes only the row matching the path, so exactly one of the two rows gets
        // the rating.
        assertEquals(1, resolver().update(uri("userdata/parent/1/type/2"), values("Rating", 5), null, null));
        assertEquals(asList(null, "5"), select("SELECT Rating FROM UserData"));
        // The path's condition is combined with the selection; ParentType 4 cannot match a type 2
        // path, so nothing is deleted.
        assertEquals(0, resolver().delete(uri("userdata/parent/1/type/2"), "ParentType = 4", null));
        assertEquals(1, resolver().delete(uri("userdata/parent/1/type/4"), null, null));
        assertEquals(asList("1"), select("SELECT COUNT(*) FROM UserData"));

        // The totals route takes no parent from the path; only the given selection picks the rows.
        resolver().insert(uri("userdatatotals"), values("ParentID", 1, "ParentType", 2, "TotalFavorites", 3));
        assertEquals(1, resolver().update(uri("userdatatotals"), values("TotalFavorites", 4), "ParentID = 1", null));
        assertEquals(asList("4"), select("SELECT TotalFavorites FROM UserDataTotals"));
        assertEquals(1, resolver().delete(uri("userdatatotals"), "ParentID = 1", null));

        // Insert, update, query and delete of a note all go through the same route; after the
        // delete the query comes back empty.
        resolver().insert(uri("note/2/parent/1"), values("ParentID", 1, "ParentType", 2, "Note", "Muddy"));
        assertEquals(1, resolver().update(uri("note/2/parent/1"), values("Note", "Very muddy"), "ParentID = 1", null));
        assertEquals(asList("Very muddy"), column("note/2/parent/1", "Note"));
        assertEquals(1, resolver().delete(uri("note/2/parent/1"), "ParentID = 1", null));
        assertEquals(asList(), column("note/2/parent/1", "Note"));
    }

    @Test
    public void configurationRoutes() {
        sql("INSERT INTO Instances (_id, Name, Active) VALUES (1, 'Main', 1), (2, 'Closed', 0)",
            "INSERT INTO Locations (InstanceID, Name) VALUES (1, 'Pit'), (2, 'Shut')",
            "INSERT INTO Ads (InstanceID, Name) VALUES (0, 'Everywhere'), (2, 'Elsewhere')",
            "INSERT INTO Assets (_id, Name) VALUES (1, 'logo')",
            "INSERT INTO CellButtonFormat (Name) VALUES ('Round')", "INSERT INTO CellLineFormat (Name) VALUES ('Thin')",
            "INSERT INTO DetailContentControls (DataType, DataTypeIndex, Name) VALUES (2, 1, 'Share'), (2, 2, 'Map')",
            "INSERT INTO EventInfo (_id, InstanceID, ParentEventInfoID, Title) VALUES (1, 0, 0, 'About'), (2, 1, 1, 'Parking'), (3, 2, 0, 'Other')",
            "INSERT INTO Featured (InstanceID, Name) VALUES (1, 'Headliner'), (2, 'Other')",
            "INSERT INTO Links (ParentID, ParentType, Name) VALUES (3, 2, 'Site'), (3, 4, 'Sponsor site')",
            "INSERT INTO MenuItems (_id, InstanceID, ParentMenuItemID, Type, Active, Name) VALUES (1, 0, 0, 1, 1, 'Home'),"
                + " (2, 1, 0, 12, 1, 'More'), (3, 1, 2, 1, 1, 'Map'), (4, 1, 2, 12, 1, 'Deeper'), (5, 2, 0, 1, 1, 'Other'), (6, 1, 0, 1, 0, 'Off')",
            "INSERT INTO PushMessageTopics (Name) VALUES ('Alerts')", "INSERT INTO Settings (Name) VALUES ('Theme')");
        // The instance 1 list also includes instance 0 rows such as Everywhere, while Elsewhere,
        // from instance 2, is left out.
        resolver().insert(uri("ads/1"), values("InstanceID", 1, "Name", "Boots"));
        assertEquals(asList("Boots", "Everywhere"), column("ads/1", "Name"));
        // With a null selection, the id in the path alone picks asset 1.
        assertEquals(1, resolver().update(uri("asset/1"), values("Name", "new logo"), null, null));
        assertEquals(asList("new logo"), column("assets", "Name"));
        assertEquals(asList("Round"), column("cellbuttonformat", "Name"));
        assertEquals(asList("Thin"), column("celllineformat", "Name"));
        // Filters by both DataType 2 and DataTypeIndex 2, so Share, at index 1, is dropped.
        assertEquals(asList("Map"), column("detailcontentcontrols/2/index/2", "Name"));
        // With parent 0, the query returns the top-level entries of instance 1 or 0; Other belongs
        // to instance 2.
        assertEquals(asList("About"), column("eventinfo/1/parent/0", "Title"));
        // With parent 1, the query returns the entries under entry 1.
        assertEquals(asList("Parking"), column("eventinfo/1/parent/1", "Title"));
        assertEquals(asList("Headliner"), column("featured/1", "Featured.Name"));
        assertEquals(asList("Main"), column("instances", "Name"));
        assertEquals(asList("Main"), column("instance/1", "Name"));
        // Instance 2 is inactive, so asking for it by id returns nothing.
        assertEquals(asList(), column("instance/2", "Name"));
        assertEquals(asList("Pit"), column("locations/1", "Locations.Name"));
        assertEquals(asList("Site"), column("links/3/parenttype/2", "Name"));
        // Keeps active top-level items of instance 1 or 0. Off is inactive, Other belongs to
        // instance 2, and Map and Deeper sit under More.
        assertEquals(asList("Home", "More"), column("menuitems/1", "Name"));
        assertEquals(asList("Deeper", "Map"), column("submenu/1/parent/2", "Name"));
        // The sliding menu takes in Map, a child of More, but leaves out Deeper, which is also a
        // child of More.
        assertEquals(asList("Home", "Map", "More"), column("slidingmenu/1", "Name"));
        assertEquals(asList("Alerts"), column("pushtopics", "Name"));
        assertEquals(asList("Theme"), column("settings", "Name"));
        // The first row in an empty Vendors table gets id 1, which the next query reads back.
        resolver().insert(uri("vendor/0"), values("Name", "Stall"));
        assertEquals(asList("Stall"), column("vendor/1", "Vendors.Name"));
        resolver().insert(uri("weather/1"), values("InstanceID", 1, "Name", "Rain"));
        assertEquals(asList("Rain"), column("weather/1", "Name"));
        // Deleting by the selection removes the single weather row, and the query after it finds
        // none.
        assertEquals(1, resolver().delete(uri("weather/1"), "InstanceID = 1", null));
        assertEquals(asList(), column("weather/1", "Name"));
    }
}
