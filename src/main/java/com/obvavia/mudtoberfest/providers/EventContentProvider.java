/*
 * Serves the app's SQLite data to other components through Android's ContentProvider interface.
 * Each incoming URI is matched against path patterns into a UriCode, and that code decides which
 * tables, joins and WHERE filter a SQLiteQueryBuilder assembles for a read, or which table a write
 * targets. Every entry point (query, insert, delete, update and applyBatch) first works out the
 * database file name from the selected skin and the application's database version, and reopens
 * the shared DBHelper when its name no longer matches. Many join choices also depend on
 * per-data-type flags read from SeedPreferences. Writes call notifyChange so that cursors
 * registered through setNotificationUri can reload.
 */
package com.obvavia.mudtoberfest.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obvavia.mudtoberfest.EventApplication;
import com.obvavia.mudtoberfest.R;
import com.obvavia.mudtoberfest.data.DBHelper;
import com.obvavia.mudtoberfest.enums.DataType;
import com.obvavia.mudtoberfest.enums.DetailSettingsFlags;
import com.obvavia.mudtoberfest.enums.ListHeaderType;
import com.obvavia.mudtoberfest.enums.UriCode;
import com.obvavia.mudtoberfest.enums.UserDataFlags;
import com.obvavia.mudtoberfest.util.LogUtils;
import com.obvavia.mudtoberfest.util.SeedPreferences;
import com.obvavia.mudtoberfest.util.SeedUtils;
import com.obvavia.mudtoberfest.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A ContentProvider filled with a set of queries that perform the majority of queries in SQLite. Many of the
 * queries here are focused on each main object type of the application -- Items, Vendors, Events, and Sponsors.
 */
public class EventContentProvider extends ContentProvider {
    /**
     * Log tag used by the verbose traces at the start of query, insert, delete and update.
     */
    private static final String TAG = LogUtils.makeLogTag(EventContentProvider.class);

    /**
     * Builds a UriMatcher object that allows all of the URIs referenced by the
     * system to be distinguished for URI matching purposes. Each Uri enum
     * corresponds to a query that can be performed by this content provider.
     */
    private UriMatcher buildUriMatcher(Resources res) {
        // match() returns UriMatcher.NO_MATCH (-1) for any URI not registered below, and each
        // entry point passes that value straight to UriCode.fromInt.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Every pattern uses the same authority, a path read from string resources and the enum
        // ordinal as its match code, so UriCode.fromInt must turn that ordinal back into the same
        // constant. The segment positions that query, delete and update read with
        // getPathSegments().get(n) follow the layout of these resource paths, so a path change has
        // to be mirrored at those index reads.
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.ads_path), UriCode.Ads.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.assets_path), UriCode.Assets.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.asset_path), UriCode.Asset.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.beacon_path), UriCode.Beacon.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.beacon_times_path), UriCode.BeaconTimes.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.beacon_groups_path), UriCode.BeaconGroups.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.beacon_logs_path), UriCode.BeaconLogs.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.beacon_logs_groups_path), UriCode.BeaconLogsGroups.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.cell_button_format_path), UriCode.CellButtonFormat.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.cell_line_format_path), UriCode.CellLineFormat.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.ctmap_drop_pins_path), UriCode.CTMapDropPin.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.data_type_list_path), UriCode.DataTypeList.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.data_type_list_for_parent_path), UriCode.DataTypeListForParent.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.data_type_embedded_list_path), UriCode.DataTypeListEmbedded.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.detail_content_controls_path), UriCode.DetailContentControls.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.event_info_path), UriCode.EventInfo.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.event_path), UriCode.Event.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.event_with_item_info_path), UriCode.EventWithItemInfo.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.featured_path), UriCode.Featured.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.feedinator_path), UriCode.Feedinator.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.feeds_path), UriCode.Feeds.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.feed_type_path), UriCode.FeedType.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.game_types_path), UriCode.GameTypes.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.generic_list_item_path), UriCode.GenericListItem.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.instances_path), UriCode.Instances.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.instance_path), UriCode.Instance.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.item_path), UriCode.Item.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.links_path), UriCode.Links.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.locations_path), UriCode.Locations.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.menuitems_path), UriCode.MenuItems.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.menuitems_submenu_path), UriCode.MenuItemsSubMenu.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.menuitems_sliding_path), UriCode.MenuItemsSliding.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.note_path), UriCode.Note.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.push_topic_path), UriCode.PushMessageTopics.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.scavenger_hunts_path), UriCode.ScavengerHunts.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.scavenger_hunt_path), UriCode.ScavengerHunt.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.scavenger_list_path), UriCode.ScavengerList.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.scavenger_item_path), UriCode.ScavengerItem.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.settings_path), UriCode.Settings.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.sponsor_path), UriCode.Sponsor.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.sql_path), UriCode.Sql.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.stories_path), UriCode.Stories.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.story_path), UriCode.Story.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.subitem_path), UriCode.SubItem.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.ticker_path), UriCode.Ticker.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.tiled_map_path), UriCode.TiledMap.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.tiled_map_annotations_path), UriCode.TiledMapAnnotations.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.tiled_map_flags_path), UriCode.TiledMapFlags.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.tiled_map_layers_path), UriCode.TiledMapLayers.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.tiled_map_layer_path), UriCode.TiledMapLayer.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.tiled_map_search_path), UriCode.TiledMapSearch.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.time_intervals_path), UriCode.TimeIntervals.ordinal());
        // times_path is registered with the Timespan code, the same code as timespan_path below,
        // so both patterns reach the Timespan branch of query. The Times branch is reached only
        // through times_associations_path.
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.times_path), UriCode.Timespan.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.times_associations_path), UriCode.Times.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.timespan_path), UriCode.Timespan.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.timespan_for_parent_path), UriCode.TimespanForParent.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.userdata_path), UriCode.UserData.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.userdata_totals_path), UriCode.UserDataTotals.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.vendor_path), UriCode.Vendor.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.vendor_item_path), UriCode.VendorItem.ordinal());
        matcher.addURI("com.obvavia.mudtoberfest", res.getString(R.string.weather_path), UriCode.Weather.ordinal());

        // UriMatcher has no unregister call, so this set of patterns is fixed for the life of the
        // provider once onCreate stores it.
        return matcher;
    }

    /* The SQLiteOpenHelper being used to access the SQLite client database. */
    private DBHelper mOpenHelper;
    /* The UriMatcher used to differentiate query Uris. */
    private UriMatcher mURIMatcher;

    /**
     * Called when the ContentProvider object is first created. Will initialize a new
     * SQLiteOpenHelper object and prepare the UriMatcher for use.
     */
    @Override
    public boolean onCreate() {
        // The matcher is built before anything else because every entry point calls
        // mURIMatcher.match first.
        mURIMatcher = buildUriMatcher(getContext().getResources());
        // The skin chosen here sets the first database, but the entry points check it again on
        // every call, so a later skin change is picked up without recreating the provider.
        String skin = SeedPreferences.getSelectedSkin(getContext());
        // Only the main client skin opens a versioned database. Any other skin uses the
        // two-argument constructor, which carries no version, and this matches the naming rule the
        // entry points use.
        if (skin.equals(EventApplication.getClientEventID()))
            mOpenHelper = new DBHelper(getContext(), skin, EventApplication.getDatabaseVersion(getContext()));
        else
            mOpenHelper = new DBHelper(getContext(), skin);
        // Returning true tells Android that the provider loaded and can take calls.
        return true;
    }

    /**
     * Executes a query based on a given URI, called by other components via the application's ContentResolver and CursorLoader objects.
     */
    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] selectionArgs, String sortOrder) {
        // Logs the URI, projection and selection of every read at verbose level.
        Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(proj) + ") Selection = " + sel);

        // The builder gets its FROM clause through setTables and its fixed filter through
        // appendWhere in the switch below. SQLiteQueryBuilder wraps the appended text in
        // parentheses and ANDs it with the caller's selection when it builds the final SQL.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // A URI that matches no pattern gives NO_MATCH here, and the switch sends any code without
        // a branch to the IllegalArgumentException at the end.
        UriCode uriCode = UriCode.fromInt(mURIMatcher.match(uri));
        // groupBy stays null except in the GameTypes and ScavengerHunts branches, and it is passed
        // to qb.query together with the caller's sortOrder.
        String groupBy = null;
        // Scratch builder shared by the branches. Some branches append to this empty instance
        // directly. Others replace it between building the table list and building the WHERE text,
        // so that the two strings never mix.
        StringBuilder sb = new StringBuilder();
        // Determine the appropriate database name, based on the instance of this app
        String skin = SeedPreferences.getSelectedSkin(getContext());
        // The settings for the current skin are read only by the list branch, for its header type
        // and for the hide-past-events filter.
        SeedPreferences settings = SeedPreferences.getSettings(getContext(), skin);
        // childSkin is true whenever the selected skin differs from the application's client event
        // ID.
        boolean childSkin = !skin.equals(EventApplication.getClientEventID());
        String currentDBName;
        // Name rule: a child skin, or a main skin with no database version, uses "<skin>.sqlite".
        // Otherwise the version is appended, so skin "abc" at version 3 gives "abc_3.sqlite". The
        // other entry points write the same test in its negated form (!childSkin && version !=
        // NO_DATABASE_VERSION), which selects the same two cases.
        if (childSkin || EventApplication.getDatabaseVersion(getContext()) == EventApplication.NO_DATABASE_VERSION)
            currentDBName = String.format("%1$s.sqlite", skin);
        else
            currentDBName = String.format("%1$s_%2$s.sqlite", skin, EventApplication.getDatabaseVersion(getContext()));

        // Determine if the passed helper matches the db we need
        if (!mOpenHelper.getDBName().equalsIgnoreCase(currentDBName)) {
            // The old helper is closed before it is replaced so that its database connection is
            // released. The name comparison ignores case, so names that differ only in letter case
            // keep the current helper.
            mOpenHelper.close();
            // The constructor choice mirrors onCreate: child skins get the unversioned helper and
            // the main skin gets the versioned one.
            if (childSkin)
                mOpenHelper = new DBHelper(getContext(), skin);
            else
                mOpenHelper = new DBHelper(getContext(), skin, EventApplication.getDatabaseVersion(getContext()));
        }
        // Reads use the readable database of whichever helper is current after the check above.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // The cursor stays null if the raw SQL path throws, and the caller then receives null
        // because setNotificationUri is skipped.
        Cursor c = null;
        // For the Sql code, the selection string is the whole SQL statement. The projection,
        // selection arguments and sort order are ignored, and any exception is logged as a warning
        // rather than thrown.
        if (uriCode == UriCode.Sql) {
            try {
                c = db.rawQuery(sel, null);
            } catch (Exception e) {
                LogUtils.LOGW(TAG, e.getMessage());
            }
        } else {
            // Create a different query based on the passed URI type.
            DataType parentType = DataType.None;
            // parentType and parentId keep these defaults unless the list-for-parent, Links or
            // TimespanForParent branches read them from the path.
            int parentId = 0;

            switch (uriCode) {
                // Path segment 1 is the instance ID. Rows whose InstanceID is 0 are also returned
                // for every instance.
                case Ads: {
                    qb.setTables("Ads");
                    // The two conditions are joined with OR, but the builder's outer parentheses
                    // keep them grouped when a caller selection is ANDed on.
                    qb.appendWhere("Ads.InstanceID = " + uri.getPathSegments().get(1) + " OR Ads.InstanceID = 0");
                    break;
                }
                case Assets: {
                    qb.setTables("Assets");
                    break;
                }
                // Single beacon by its Identifier from path segment 1, with its group and images.
                // The image join does not filter on IsDefault, so a beacon with several images
                // returns one row per image.
                case Beacon: {
                    StringBuilder tables = new StringBuilder();
                    tables.append("Beacons LEFT JOIN BeaconGroups on Beacons.BeaconGroupId = BeaconGroups._id")
                          .append(" LEFT JOIN ImageAssociations on Beacons._id = ImageAssociations.parentid")
                          .append(" AND ImageAssociations.parenttype = ")
                          .append(DataType.Beacon)
                          .append(" LEFT JOIN Images on ImageAssociations.ImageId = Images._id");
                    // LEFT joins keep the beacon row even when it has no group or no image.
                    qb.setTables(tables.toString());
                    // Append Where Clause
                    StringBuilder where = new StringBuilder();
                    where.append("Beacons.Identifier = ")
                         .append(uri.getPathSegments().get(1));
                    // The identifier is appended as written in the path, without quotes, so it
                    // must be a literal that SQL can read.
                    qb.appendWhere(where.toString());
                    break;
                }
                // The inner joins mean that a beacon without time associations returns no rows at
                // all, and a beacon with several times returns one row per time.
                case BeaconTimes: {
                    StringBuilder tables = new StringBuilder();
                    tables.append("Beacons JOIN TimeAssociations on Beacons._id = TimeAssociations.ParentID")
                          .append(" AND TimeAssociations.ParentType = ")
                          .append(DataType.Beacon)
                          .append(" JOIN Times on TimeAssociations.TimeID = Times._id");
                    // Times are linked through TimeAssociations rows whose ParentType is the
                    // Beacon data type.
                    qb.setTables(tables.toString());
                    // Append Where Clause
                    StringBuilder where = new StringBuilder();
                    where.append("Beacons.Identifier = ")
                         .append(uri.getPathSegments().get(1));
                    // Same identifier filter as the Beacon branch, taken from path segment 1.
                    qb.appendWhere(where.toString());
                    break;
                }
                // Returns the whole BeaconGroups table, filtered only by the caller's selection.
                case BeaconGroups: {
                    qb.setTables("BeaconGroups");
                    break;
                }
                // Path segments 1, 3 and 5 hold the beacon ID, the CreatedAt lower bound and the
                // log type. CreatedAt must be strictly greater, so a log stamped exactly at the
                // bound is left out.
                case BeaconLogs: {
                    qb.setTables("BeaconLogs");
                    StringBuilder where = new StringBuilder();
                    where.append("BeaconId = ")
                         .append(uri.getPathSegments().get(1))
                         .append(" and CreatedAt > ")
                         .append(uri.getPathSegments().get(3))
                         .append(" and LogType = ")
                         .append(uri.getPathSegments().get(5));
                    // appendWhere takes any CharSequence, so the StringBuilder is passed without
                    // calling toString.
                    qb.appendWhere(where);
                    break;
                }
                // Logs for all beacons in one group. The subquery aliased lb pairs each log with
                // its beacon, and then the group is joined as g.
                case BeaconLogsGroups: {
                    // Because of the aliases, the caller's projection and selection must use lb
                    // and g qualifiers, not the base table names.
                    qb.setTables("(select * from BeaconLogs l Join Beacons b on l.BeaconId=b._id) lb Join BeaconGroups g on lb.BeaconGroupId = g._id");
                    StringBuilder where = new StringBuilder();
                    where.append("g._id = ")
                         .append(uri.getPathSegments().get(1))
                         .append(" and lb.CreatedAt > ")
                         .append(uri.getPathSegments().get(3))
                         .append(" and lb.LogType = ")
                         .append(uri.getPathSegments().get(5));
                    // Same segment layout as BeaconLogs, except that segment 1 is the group ID
                    // rather than a beacon ID.
                    qb.appendWhere(where);
                    break;
                }
                // Returns the whole CellButtonFormat table, filtered only by the caller's
                // selection.
                case CellButtonFormat: {
                    qb.setTables("CellButtonFormat");
                    break;
                }
                // Returns the whole CellLineFormat table, filtered only by the caller's selection.
                case CellLineFormat: {
                    qb.setTables("CellLineFormat");
                    break;
                }
                // Detail controls for one data type and index, taken from path segments 1 and 3.
                case DetailContentControls: {
                    qb.setTables("DetailContentControls");
                    // A fresh builder is used even though sb is still empty at this point, so the
                    // result is the same as appending to the shared one.
                    sb = new StringBuilder();
                    sb.append("DataType = ")
                      .append(uri.getPathSegments().get(1))
                      .append(" AND DataTypeIndex = ")
                      .append(uri.getPathSegments().get(3));
                    // Both values are appended unquoted, so they are expected to be numbers.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // EventInfo rows for the instance in segment 1 or shared rows (InstanceID 0),
                // limited by the parent given in segment 3.
                case EventInfo: {
                    qb.setTables("EventInfo");
                    // The instance test is parenthesized so that the OR does not swallow the
                    // parent condition after the AND.
                    sb.append("(EventInfo.InstanceID=0 OR EventInfo.InstanceID=")
                      .append(uri.getPathSegments().get(1))
                      .append(") AND ")
                      .append("EventInfo.ParentEventInfoID");
                    String parenteventinfo = uri.getPathSegments().get(3);
                    // A parent value below 1 selects top-level rows: "0" gives
                    // ParentEventInfoID<1, while "7" gives ParentEventInfoID=7. A segment that is
                    // not numeric makes Integer.valueOf throw NumberFormatException before any SQL
                    // runs.
                    if (Integer.valueOf(parenteventinfo) < 1)
                        sb.append("<1");
                    else
                        sb.append("=" + parenteventinfo);
                    // The finished text lands in the builder's WHERE, which the caller's selection
                    // then narrows further.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // One list query serves three codes. Plain lists filter by instance, lists for a
                // parent add a parent filter, and embedded lists also leave out the custom header
                // joins.
                case DataTypeList:
                case DataTypeListForParent:
                case DataTypeListEmbedded: {
                    // This case statement matches lists of events, items, vendors, etc.
                    // by handling the data type and data type index portions of the URI.
                    int instanceid = Integer.valueOf(uri.getPathSegments().get(1)); // index 1 in the uri is the instance ID
                    // DataType.fromInt turns the numeric segment into the type that drives the
                    // table name, the joins and the ParentType values below.
                    DataType dataType = DataType.fromInt(Integer.valueOf(uri.getPathSegments().get(3))); // index 3 in the uri is the data type
                    // The data type index selects per-index settings flags and, when above 0,
                    // filters rows by their index column.
                    int dataTypeIndex = Integer.valueOf(uri.getPathSegments().get(5)); // index 5 in the uri is the data type index

                    // Determine the proper table name from the data type
                    String mainTableName = SeedUtils.getTableNameForDataType(dataType);

                    // The FROM clause grows in a fixed order: main table, default image, time
                    // associations and times, instance join, user data and totals, header join,
                    // then parent join. Later fragments refer to tables added earlier, such as
                    // TimeAssociations, so this order has to be kept. The time join is an inner
                    // join only for events, which drops events with no time and repeats an event
                    // once per time association.
                    sb = new StringBuilder(mainTableName);

                    // Path segments 7 and 9 exist only in the parent and embedded patterns, so
                    // reading them for a plain list would go past the end of the segment list.
                    if (uriCode == UriCode.DataTypeListForParent || uriCode == UriCode.DataTypeListEmbedded) {
                        // indexes 7 and 9 hold the parent type and parent ID
                        parentType = DataType.fromInt(Integer.valueOf(uri.getPathSegments().get(7)));
                        parentId = Integer.valueOf(uri.getPathSegments().get(9));
                    }

                    // Add the default image join to the list query.
                    sb.append(" LEFT JOIN ImageAssociations ON ")
                      .append(mainTableName)
                      .append("._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(dataType)
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");

                    // An outer join is used for every list except the event list, which needs an inner join on its times
                    if (dataType != DataType.Event)
                        sb.append(" LEFT ");

                    // Add join to the TimeAssociations and Times tables
                    sb.append(" JOIN TimeAssociations on ")
                      .append(mainTableName)
                      .append("._id = TimeAssociations.ParentID AND TimeAssociations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN Times on TimeAssociations.TimeID = Times._id");

                    // The instance join is added for every plain list and for event lists of any
                    // kind. For other types of parent or embedded list it is left out, and the
                    // WHERE clause below then does not refer to Instances.
                    if (uriCode == UriCode.DataTypeList || dataType == DataType.Event)
                        sb.append(SeedUtils.getJoinStringForInstanceTable(dataType));

                    // if any of the UserData settings are checked for this datatype/index,
                    // we join on the UserData/UserDataTotals tables
                    Boolean hasFavorites = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.FavoritesEnabled);
                    // Each flag is looked up for this exact data type and index, so two lists of
                    // the same type can join different user tables.
                    Boolean hasRatings = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.RatingsEnabled);
                    // If any one of the three flags is set, the UserData join is added.
                    Boolean hasVotes = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.VotesEnabled);
                    // When none of the three flags is set, neither UserData nor UserDataTotals is
                    // joined, so the caller's projection must not name their columns.
                    if (hasFavorites || hasRatings || hasVotes) {
                        // Event user data is joined on the time association's _id. All other types
                        // use the main table's _id.
                        sb.append(" LEFT JOIN UserData ON ");
                        // Event user data is keyed by the time association
                        if (dataType.equals(DataType.Event))
                            sb.append("TimeAssociations");
                        else
                            sb.append(mainTableName);
                        // ParentType keeps rows that belong to other data types from matching by
                        // _id alone.
                        sb.append("._id = UserData.ParentId AND UserData.ParentType = ")
                          .append(dataType);
                        // If any of the UserDataTotals settings are checked for this datatype/index,
                        // we need to join on the UserDataTotals table
                        hasFavorites = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.TotalFavoritesEnabled);
                        // The same three locals are reused for the total-related flags.
                        // UserDataTotals is joined only inside the UserData branch, so a list with
                        // only total flags set gets neither join.
                        hasRatings = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.AvgRatingEnabled);
                        hasVotes = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.TotalVotesEnabled);
                        if (hasFavorites || hasRatings || hasVotes) {
                            // Totals follow the same key rule as UserData: TimeAssociations for
                            // events and the main table otherwise.
                            sb.append(" LEFT JOIN UserDataTotals ON ");
                            // Event user data totals are keyed by the time association
                            if (dataType.equals(DataType.Event))
                                sb.append("TimeAssociations");
                            else
                                sb.append(mainTableName);
                            // The column is spelled ParentID here and ParentId in the UserData
                            // join. SQLite column names are not case-sensitive, so both forms
                            // match the same column.
                            sb.append("._id = UserDataTotals.ParentID AND UserDataTotals.ParentType = ")
                              .append(dataType);
                        }
                    }

                    // If we're not querying an embedded list view, then we join the
                    // custom list header tables, if necessary
                    if (uriCode != UriCode.DataTypeListEmbedded) {
                        // The header type comes from the current skin's settings for this type and
                        // index, and SeedUtils turns it into a join string that is scoped by the
                        // instance ID.
                        ListHeaderType type = ListHeaderType.getHeaderTypeFromSettings(settings, dataType, dataTypeIndex);
                        // Embedded lists never reach this line because of the condition above.
                        sb.append(SeedUtils.getJoinStringForHeaderData(type, dataType, mainTableName, instanceid));
                    }
                    // Lists for a parent join the parent's tables
                    if (uriCode == UriCode.DataTypeListForParent || uriCode == UriCode.DataTypeListEmbedded)
                        sb.append(SeedUtils.getJoinStringForListQueriesWithParent(dataType, parentType));
                    // The FROM clause is final here, and sb is reset next so that the WHERE text
                    // starts empty.
                    qb.setTables(sb.toString());

                    // From here sb holds only WHERE text, and every later piece is joined to it
                    // with AND.
                    sb = new StringBuilder();
                    // Plain lists keep rows with no matching instance, which show up as NULL
                    // through the outer join, plus rows of the given active instance. Parent and
                    // embedded lists take their whole filter from SeedUtils instead.
                    if (uriCode != UriCode.DataTypeListForParent && uriCode != UriCode.DataTypeListEmbedded) {
                        // filter instances by id from the incoming uri
                        // an instance of NULL is used to retrieve all instances
                        sb.append("(Instances._id IS NULL OR (Instances.Active=1 AND Instances._id = ")
                          .append(instanceid)
                          .append("))");
                    } else {
                        // The parent clause is built from the type pair and the parent ID read
                        // from segments 7 and 9.
                        sb.append(SeedUtils.getWhereClauseForListQueriesWithParent(dataType, parentType, parentId));
                    }

                    // Filter each object by the given data type index
                    if (dataTypeIndex > 0) {
                        // The length check avoids a leading AND when the parent clause came back
                        // empty.
                        if (sb.length() != 0)
                            sb.append(" AND ");
                        // Rows of the List type store their index in ListNumber, and every other
                        // type uses DataTypeIndex. An index of 0 or below applies no index filter.
                        String indexColName = dataType == DataType.List ? "ListNumber" : "DataTypeIndex";
                        // The column is qualified with the main table name so that it cannot clash
                        // with the same name in the joined tables.
                        sb.append(String.format("(%1$s.%2$s = ", mainTableName, indexColName))
                          .append(dataTypeIndex)
                          .append(")");
                    }

                    // Add Filter for hiding past events
                    if (dataType == DataType.Event && settings.getInt("HidePastEvents", -1) == 1) {
                        // Past events are hidden only when the HidePastEvents setting is exactly
                        // 1. Its default of -1 leaves all events in the list.
                        Date now = new Date();
                        // With no index filter and an empty parent clause, sb can still be empty
                        // at this point, so the separator is conditional.
                        if (sb.length() > 0)
                            sb.append(" AND ");
                        // Cutoff = now in Unix seconds minus HidePastEventsInterval, which
                        // defaults to 86400 (24 hours). With now = 1,000,000,000 s the filter is
                        // StartDate > 999,913,600, so an event stays listed until a day after it
                        // started.
                        sb.append("Times.StartDate > ")
                          .append(Integer.toString((int)(now.getTime() / 1000 - settings.getInt("HidePastEventsInterval", 24 * 60 * 60))));
                    }

                    // The whole assembled filter goes in through a single appendWhere call.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Detail of one event occurrence. EventWithItemInfo also joins the event's
                // participating items, takes the image from the item rather than the event, and
                // returns one row per participant.
                case EventWithItemInfo:
                case Event: {
                    // dataType stays Event in both codes, so the time, user data and notes joins
                    // are always keyed to the event.
                    DataType dataType = DataType.Event;
                    String imageParentTable = "Events";
                    DataType imageParentType = DataType.Event;

                    // Only the image join and the leading tables change between the two codes. The
                    // rest of the FROM clause is shared.
                    if (uriCode == UriCode.EventWithItemInfo) {
                        // Only the image source changes, so the image join below uses Items and
                        // the Item type.
                        imageParentTable = "Items";
                        imageParentType = DataType.Item;
                        sb.append("Events JOIN Participants ON Events._id = Participants.EventID ")
                          .append("JOIN Items ON Participants.ItemID = Items._id");
                    } else {
                        // The plain Event code starts its FROM clause at the Events table alone.
                        sb.append("Events");
                    }

                    // Only the default image is joined
                    sb.append(" LEFT JOIN ImageAssociations ON ")
                      .append(imageParentTable)
                      .append("._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(imageParentType)
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");

                    // Add the join from Events to Locations [and from Locations to Instances], so that
                    // location info and the event's instance info are returned with the query.
                    sb.append(" JOIN Locations ON Events.LocationID = Locations._id ")
                      .append("JOIN Instances on Locations.InstanceID = Instances._id");

                    // Add join to the TimeAssociations and Times table for the event-specific info
                    sb.append("  JOIN TimeAssociations on Events._id = TimeAssociations.ParentID AND TimeAssociations.ParentType = ")
                      .append(dataType)
                      .append("  JOIN Times on TimeAssociations.TimeID = Times._id");

                    // if any of the UserData settings are checked for this datatype,
                    // we join on the UserData/UserDataTotals tables
                    Boolean hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.FavoritesEnabled);
                    // Detail queries look up the flags with index 0, unlike the list branch, which
                    // uses the list's own index.
                    Boolean hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.RatingsEnabled);
                    // Any one of the three flags adds the UserData join, just as in the list
                    // branch.
                    Boolean hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.VotesEnabled);
                    // UserData is keyed on TimeAssociations._id, the same key the event list uses,
                    // so the values read here match those shown in the list.
                    if (hasFavorites || hasRatings || hasVotes) {
                        // Not parenthesized like the list branch, but the join text is equivalent.
                        sb.append(" LEFT JOIN UserData ON TimeAssociations._id = UserData.ParentId AND UserData.ParentType = ")
                          .append(dataType);
                        // If any of the UserDataTotals settings are checked for this datatype,
                        // we need to join on the UserDataTotals table
                        hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalFavoritesEnabled);
                        // The total-related flags are looked up only after the UserData join is
                        // added, so UserDataTotals is never joined on its own.
                        hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.AvgRatingEnabled);
                        hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalVotesEnabled);
                        // Totals share the time-association key used for UserData above.
                        if (hasFavorites || hasRatings || hasVotes) {
                            sb.append(" LEFT JOIN UserDataTotals ON TimeAssociations._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ")
                              .append(dataType);
                        }
                    }

                    // If the detail view's "Use Notes" setting is checked, we also join to the Notes table
                    Boolean detailUseNotes = SeedPreferences.hasFlag(dataType, 0, DetailSettingsFlags.UseNotes);
                    // Notes are keyed on Events._id, not the time association, so one note covers
                    // every occurrence of the event.
                    if (detailUseNotes)
                        sb.append(" LEFT JOIN Notes ON Events._id = Notes.ParentID AND Notes.ParentType = ")
                          .append(dataType);
                    // Map data is reached through the event's location, using the Location parent
                    // type, rather than through the event itself.
                    sb.append(" LEFT JOIN MapAnnotations ON Locations._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ")
                      .append(DataType.Location.toInt())
                      .append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id")
                      .append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    // The inner joins to Locations, Instances and TimeAssociations mean that an
                    // event with no location, no instance or no time association returns an empty
                    // cursor.
                    qb.setTables(sb.toString());
                    // sb is reset so that the WHERE text does not start with the FROM clause built
                    // above.
                    sb = new StringBuilder();
                    // Path segment 1 is the event ID and segment 3 is the time association ID, so
                    // both must be present to pick one occurrence.
                    sb.append("Events._id=")
                      .append(uri.getPathSegments().get(1))
                      .append(" AND TimeAssociations._id=")
                      .append(uri.getPathSegments().get(3));
                    // Both IDs are appended without quotes, so each segment must be a numeric
                    // literal.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Featured entries with their default image, for the instance in segment 1 and for
                // shared entries with InstanceID 0.
                case Featured: {
                    sb.append("Featured LEFT JOIN ImageAssociations ON Featured._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(DataType.FeaturedContent.toInt())
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    // The image join uses the FeaturedContent type's integer value as ParentType.
                    qb.setTables(sb.toString());
                    // sb is replaced so that the WHERE text does not include the table list.
                    sb = new StringBuilder();
                    sb.append("(Featured.InstanceID = ")
                      .append(uri.getPathSegments().get(1))
                      .append(" OR Featured.InstanceID = 0)");
                    // The OR pair is wrapped in its own parentheses.
                    qb.appendWhere(sb.toString());
                    break;
                }
                case Feedinator: {
                    // Reads the FeedinatorFeeds table without a filter taken from the URI.
                    qb.setTables("FeedinatorFeeds");
                    sb = new StringBuilder();
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Feeds of the feed type given in path segment 3, joined with their FeedTypes row.
                case Feeds: {
                    qb.setTables("Feeds JOIN FeedTypes ON Feeds.FeedTypeID = FeedTypes._id");
                    sb.append("FeedTypes.Type = ")
                      .append(uri.getPathSegments().get(3));
                    // Segment 3 is appended unquoted and compared to FeedTypes.Type.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // FeedTypes rows of the type given in path segment 1.
                case FeedType: {
                    qb.setTables("FeedTypes");
                    sb.append("Type = ")
                      .append(uri.getPathSegments().get(1));
                    // The value is appended unquoted and compared to the Type column.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // DISTINCT together with GROUP BY GameType collapses the instance's games and the
                // shared games (InstanceID 0) into one row per game type.
                case GameTypes: {
                    qb.setDistinct(true);
                    qb.setTables("Games");
                    // Segment 1 is the instance ID. As with Ads, the OR pair is kept grouped by
                    // the builder's outer parentheses.
                    qb.appendWhere("Games.InstanceID = 0 OR Games.InstanceID = " + uri.getPathSegments().get(1));
                    groupBy = "GameType";
                    break;
                }
                // Detail of one generic list row. Path segment 1 is the data type index, used only
                // for the settings flags, and segment 3 is the row ID.
                case GenericListItem: {
                    DataType dataType = DataType.List;
                    // Unlike the other detail branches, the flags here are looked up with the
                    // list's own index rather than 0.
                    int dataTypeIndex = Integer.valueOf(uri.getPathSegments().get(1));

                    // Join on Images table
                    sb.append("Lists LEFT JOIN ImageAssociations ON Lists._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(dataType)
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");

                    // Any one of the three flags adds the UserData join.
                    Boolean hasFavorites = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.FavoritesEnabled);
                    Boolean hasRatings = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.RatingsEnabled);
                    Boolean hasVotes = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.VotesEnabled);
                    // With all three flags clear, neither UserData nor UserDataTotals is joined.
                    if (hasFavorites || hasRatings || hasVotes) {
                        // Add left join to the userdata table for the current detail item
                        sb.append(" LEFT JOIN UserData ON Lists._id = UserData.ParentId AND UserData.ParentType = ")
                          .append(dataType);

                        // If any of the UserDataTotals settings are checked for this datatype/index,
                        // we need to join on the UserDataTotals table
                        hasFavorites = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.TotalFavoritesEnabled);
                        // The total-related flags reuse the same locals and are checked only
                        // inside the UserData branch.
                        hasRatings = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.AvgRatingEnabled);
                        hasVotes = SeedPreferences.hasFlag(dataType, dataTypeIndex, UserDataFlags.TotalVotesEnabled);
                        if (hasFavorites || hasRatings || hasVotes) {
                            sb.append(" LEFT JOIN UserDataTotals ON Lists._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ")
                              .append(dataType);
                        }
                    }

                    // If the detail view's "Use Notes" setting is checked, we also join to the Notes table
                    Boolean detailUseNotes = SeedPreferences.hasFlag(dataType, dataTypeIndex, DetailSettingsFlags.UseNotes);
                    // The notes flag is looked up with the same list index as the user data flags.
                    if (detailUseNotes)
                        sb.append(" LEFT JOIN Notes ON Lists._id = Notes.ParentID AND Notes.ParentType = ")
                          .append(dataType);

                    // Map annotations and times are optionally included in generic list detail queries, so we
                    // join on the associated tables.
                    sb.append(" LEFT JOIN MapAnnotations ON Lists._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id")
                      .append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    // The LEFT joins to map and time tables keep the row when it has neither, but
                    // each annotation and each time adds a row to the cursor.
                    sb.append(" LEFT JOIN TimeAssociations on Lists._id = TimeAssociations.ParentID AND TimeAssociations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN Times on TimeAssociations.TimeID = Times._id");
                    // The FROM clause is final here.
                    qb.setTables(sb.toString());
                    sb = new StringBuilder();
                    // Segment 3 is the Lists row ID.
                    sb.append("Lists._id = ")
                      .append(uri.getPathSegments().get(3));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // A single instance by the ID in segment 1. An inactive instance gives an empty
                // cursor.
                case Instance: {
                    qb.setTables("Instances");
                    sb.append("Active=1 AND _id=")
                      .append(uri.getPathSegments().get(1));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Only active instances are returned.
                case Instances: {
                    qb.setTables("Instances");
                    qb.appendWhere("Active=1");
                    break;
                }
                // Item detail follows the common detail layout: default image, optional user data,
                // totals and notes, then map annotations and times, all keyed on Items._id.
                case Item: {
                    DataType dataType = DataType.Item;

                    // Only the default image is joined
                    sb.append("Items LEFT JOIN ImageAssociations ON Items._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(dataType)
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");

                    // Flags are looked up with index 0.
                    Boolean hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.FavoritesEnabled);
                    Boolean hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.RatingsEnabled);
                    Boolean hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.VotesEnabled);
                    // With all three flags clear, neither user data table is joined.
                    if (hasFavorites || hasRatings || hasVotes) {
                        // Add left join to the userdata table for the current detail item
                        sb.append(" LEFT JOIN UserData ON Items._id = UserData.ParentId AND UserData.ParentType = ")
                          .append(dataType);

                        // If any of the UserDataTotals settings are checked for this datatype,
                        // we need to join on the UserDataTotals table
                        hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalFavoritesEnabled);
                        // The total-related flags reuse the same locals and are checked only
                        // inside the UserData branch.
                        hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.AvgRatingEnabled);
                        hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalVotesEnabled);
                        if (hasFavorites || hasRatings || hasVotes) {
                            // UserDataTotals is keyed on Items._id, the same as UserData.
                            sb.append(" LEFT JOIN UserDataTotals ON Items._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ")
                              .append(dataType);
                        }
                    }

                    // If the detail view's "Use Notes" setting is checked, we also join to the Notes table
                    Boolean detailUseNotes = SeedPreferences.hasFlag(dataType, 0, DetailSettingsFlags.UseNotes);
                    // Notes are joined only when the detail settings for Item have UseNotes set.
                    if (detailUseNotes)
                        sb.append(" LEFT JOIN Notes ON Items._id = Notes.ParentID AND Notes.ParentType = ")
                          .append(dataType);

                    // Map annotations and times are optionally included in item detail queries, so we
                    // join on the associated tables.
                    sb.append(" LEFT JOIN MapAnnotations ON Items._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id")
                      .append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    sb.append(" LEFT JOIN TimeAssociations on Items._id = TimeAssociations.ParentID AND TimeAssociations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN Times on TimeAssociations.TimeID = Times._id");
                    // Each map annotation and each time association adds a row for the same item.
                    qb.setTables(sb.toString());
                    sb = new StringBuilder();
                    // Segment 1 is the item ID.
                    sb.append("Items._id = ")
                      .append(uri.getPathSegments().get(1));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Links for a parent: path segment 1 is the parent ID and segment 3 the parent
                // type. Integer.valueOf rejects a non-numeric segment before any SQL is built.
                case Links: {
                    // The ID is parsed to an int, so a non-numeric segment never reaches the SQL
                    // text.
                    parentId = Integer.valueOf(uri.getPathSegments().get(1));
                    // The numeric type is turned into a DataType, which the WHERE text below
                    // appends back in.
                    parentType = DataType.fromInt(Integer.valueOf(uri.getPathSegments().get(3)));

                    sb.append("Links");
                    // No joins: the Links table alone.
                    qb.setTables(sb.toString());

                    // Filter links by their parent
                    sb = new StringBuilder();
                    // The WHERE is built from the parsed values rather than the raw segments.
                    sb.append("ParentID = ")
                      .append(parentId)
                      .append(" AND ParentType = ")
                      .append(parentType);
                    qb.appendWhere(sb.toString());
                    break;
                }
                case Locations: {
                    // The inner join to Instances keeps only locations that belong to an existing
                    // instance.
                    qb.setTables("Locations JOIN Instances ON Locations.InstanceID = Instances._id");
                    // Keeps locations of the shared instance 0 and of the instance in segment 1,
                    // but only when that instance is active.
                    sb.append("Instances.Active = 1 AND (Instances._id = 0 OR Instances._id = ")
                      .append(uri.getPathSegments().get(1))
                      .append(")");
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Three menu views read the same table. All of them keep only active items of the
                // given instance or the shared one (0), and each adds its own parent filter.
                case MenuItems:
                case MenuItemsSubMenu:
                case MenuItemsSliding: {
                    // One table for all three codes. Only the parent filter below differs.
                    qb.setTables("MenuItems");
                    // Segment 1 is the instance ID, compared against InstanceID directly.
                    sb.append("Active = 1 AND (InstanceID = 0 OR InstanceID = ")
                      .append(uri.getPathSegments().get(1))
                      .append(")");

                    // A submenu lists the children of the menu item whose ID is in path segment 3.
                    if (uriCode == UriCode.MenuItemsSubMenu) {
                        // Path index 3 holds the parent menu item ID of the submenu
                        sb.append(" AND ParentMenuItemID = ")
                          .append(uri.getPathSegments().get(3));
                    } else if (uriCode == UriCode.MenuItems) {
                        // Top-level menu items have a parent ID of 0 or empty
                        sb.append(" AND (ParentMenuItemID = 0 OR ParentMenuItemID = '')");
                    } else if (uriCode == UriCode.MenuItemsSliding) {
                        // The sliding menu drops only rows whose Type is 12 and that have a parent
                        // that is neither 0 nor empty. All other active items remain, nested ones
                        // of other types included.
                        sb.append(" AND NOT (Type == 12 AND (ParentMenuItemID <> 0 AND ParentMenuItemID <> ''))");
                    }
                    // The parent filter is ANDed inside the same appended text, after the Active
                    // and instance conditions.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Notes for one parent. Segment 1 is the parent type, parsed with parseInt so a
                // non-number throws, and segment 3 is the parent ID, appended as written.
                case Note: {
                    qb.setTables("Notes");
                    sb.append("ParentType = ")
                      .append(Integer.parseInt(uri.getPathSegments().get(1)))
                      .append(" AND ParentID = ").append(uri.getPathSegments().get(3));
                    // Only the type segment is parsed. The ID segment goes into the SQL unchecked.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Returns the whole PushMessageTopics table.
                case PushMessageTopics: {
                    qb.setTables("PushMessageTopics");
                    break;
                }
                case ScavengerHunts: {
                    // The LEFT join keeps hunts that have no items yet, and the GROUP BY below
                    // folds the per-item rows back into one row per game.
                    qb.setTables("Games LEFT JOIN ScavengerItems ON ScavengerItems.GameID = Games._id");
                    // The game type is compared with the integer value of the ScavengerHunt data
                    // type. Segment 1 scopes the games to the instance or to the shared instance
                    // 0.
                    sb.append("Games.GameType = ")
                      .append(DataType.ScavengerHunt.toInt())
                      .append(" AND (Games.InstanceID = 0 OR Games.InstanceID = ")
                      .append(uri.getPathSegments().get(1))
                      .append(")");
                    qb.appendWhere(sb.toString());

                    // With GROUP BY, columns taken from ScavengerItems in the projection come from
                    // a single row of each group, while aggregates such as COUNT span all the
                    // items.
                    groupBy = "Games._id";
                    break;
                }
                // One hunt by the game ID in segment 1, with its map. There is no grouping, so the
                // cursor has one row per scavenger item.
                case ScavengerHunt: {
                    qb.setTables("Games LEFT JOIN ScavengerItems ON ScavengerItems.GameID = Games._id LEFT JOIN Maps ON Games.MapId = Maps._id");
                    sb.append("Games._id = ")
                      .append(uri.getPathSegments().get(1));
                    // Segment 1 is appended unquoted as the game ID.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // The items of one game, given in segment 1, each with its default image. The
                // image association uses the ScavengerHunt type, not a separate item type.
                case ScavengerList: {
                    // Only the default image is joined
                    sb.append("ScavengerItems LEFT JOIN ImageAssociations ON ScavengerItems._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(DataType.ScavengerHunt)
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    // The FROM clause is final here.
                    qb.setTables(sb.toString());
                    sb = new StringBuilder();
                    sb.append("ScavengerItems.GameID = ")
                      .append(uri.getPathSegments().get(1));
                    // Segment 1 is appended unquoted as the game ID.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // One scavenger item by its ID in segment 1, with the same default-image join as
                // the list.
                case ScavengerItem: {
                    // Only the default image is joined
                    sb.append("ScavengerItems LEFT JOIN ImageAssociations ON ScavengerItems._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(DataType.ScavengerHunt)
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    // The FROM clause is final here.
                    qb.setTables(sb.toString());
                    sb = new StringBuilder();
                    sb.append("ScavengerItems._id = ")
                      .append(uri.getPathSegments().get(1));
                    // Segment 1 is appended unquoted as the item ID.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Returns the whole Settings table.
                case Settings: {
                    qb.setTables("Settings");
                    break;
                }
                // Sponsor detail uses the common detail layout keyed on Sponsors._id, with flags
                // looked up at index 0.
                case Sponsor: {
                    DataType dataType = DataType.Sponsor;
                    // Join on Images table
                    sb.append("Sponsors LEFT JOIN ImageAssociations ON Sponsors._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(dataType)
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");

                    // Any one of the three flags adds the UserData join.
                    Boolean hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.FavoritesEnabled);
                    Boolean hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.RatingsEnabled);
                    Boolean hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.VotesEnabled);
                    // With all three flags clear, neither user data table is joined.
                    if (hasFavorites || hasRatings || hasVotes) {
                        // Add left join to the userdata table for the current detail item
                        sb.append(" LEFT JOIN UserData ON Sponsors._id = UserData.ParentId AND UserData.ParentType = ")
                          .append(dataType);
                        // If any of the UserDataTotals settings are checked for this datatype,
                        // we need to join on the UserDataTotals table
                        hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalFavoritesEnabled);
                        // The total-related flags reuse the same locals and are checked only
                        // inside the UserData branch.
                        hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.AvgRatingEnabled);
                        hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalVotesEnabled);
                        if (hasFavorites || hasRatings || hasVotes) {
                            sb.append(" LEFT JOIN UserDataTotals ON Sponsors._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ")
                              .append(dataType);
                        }
                    }

                    // If the detail view's "Use Notes" setting is checked, we also join to the Notes table
                    Boolean detailUseNotes = SeedPreferences.hasFlag(dataType, 0, DetailSettingsFlags.UseNotes);
                    // Notes follow the Sponsor UseNotes detail setting.
                    if (detailUseNotes)
                        sb.append(" LEFT JOIN Notes ON Sponsors._id = Notes.ParentID AND Notes.ParentType = ")
                          .append(dataType);
                    // Map annotations are keyed directly on the sponsor, with the Sponsor parent
                    // type.
                    sb.append(" LEFT JOIN MapAnnotations ON Sponsors._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id")
                      .append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    // Each map annotation and each time association adds a row for the same
                    // sponsor.
                    sb.append(" LEFT JOIN TimeAssociations on Sponsors._id = TimeAssociations.ParentID AND TimeAssociations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN Times on TimeAssociations.TimeID = Times._id");
                    // The FROM clause is final here.
                    qb.setTables(sb.toString());
                    sb = new StringBuilder();
                    // Segment 1 is the sponsor ID.
                    sb.append("Sponsors._id = ")
                      .append(uri.getPathSegments().get(1));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // All cached stories with their feed and feed type, filtered only by the caller's
                // selection.
                case Stories: {
                    qb.setTables("StoryCache JOIN Feeds ON StoryCache.FeedID = Feeds._id " +
                                 "JOIN FeedTypes ON Feeds.FeedTypeID = FeedTypes._id");
                    break;
                }
                // One cached story by the ID in path segment 1, with the same joins as Stories.
                case Story: {
                    qb.setTables("StoryCache JOIN Feeds ON StoryCache.FeedID = Feeds._id " +
                                 "JOIN FeedTypes ON Feeds.FeedTypeID = FeedTypes._id");
                    sb.append("StoryCache._id=")
                      .append(uri.getPathSegments().get(1));
                    // Segment 1 is appended unquoted as the story ID.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // SubItem detail uses the common detail layout keyed on SubItems._id, with flags
                // looked up at index 0.
                case SubItem: {
                    DataType dataType = DataType.SubItem;

                    // Join on Images table
                    sb.append("SubItems LEFT JOIN ImageAssociations ON SubItems._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(dataType)
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");

                    // Any one of the three flags adds the UserData join.
                    Boolean hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.FavoritesEnabled);
                    Boolean hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.RatingsEnabled);
                    Boolean hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.VotesEnabled);
                    // With all three flags clear, neither user data table is joined.
                    if (hasFavorites || hasRatings || hasVotes) {
                        // Add left join to the userdata table for the current detail item
                        sb.append(" LEFT JOIN UserData ON SubItems._id = UserData.ParentId AND UserData.ParentType = ")
                          .append(dataType);

                        // If any of the UserDataTotals settings are checked for this datatype,
                        // we need to join on the UserDataTotals table
                        hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalFavoritesEnabled);
                        // The total-related flags reuse the same locals and are checked only
                        // inside the UserData branch.
                        hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.AvgRatingEnabled);
                        hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalVotesEnabled);
                        if (hasFavorites || hasRatings || hasVotes) {
                            sb.append(" LEFT JOIN UserDataTotals ON SubItems._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ")
                              .append(dataType);
                        }
                    }

                    // If the detail view's "Use Notes" setting is checked, we also join to the Notes table
                    Boolean detailUseNotes = SeedPreferences.hasFlag(dataType, 0, DetailSettingsFlags.UseNotes);
                    // Notes follow the SubItem UseNotes detail setting.
                    if (detailUseNotes)
                        sb.append(" LEFT JOIN Notes ON SubItems._id = Notes.ParentID AND Notes.ParentType = ")
                          .append(dataType);

                    // Map annotations and times are optionally included in sub item detail queries, so we
                    // join on the associated tables.
                    sb.append(" LEFT JOIN MapAnnotations ON SubItems._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id")
                      .append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    // Each map annotation and each time association adds a row for the same sub
                    // item.
                    sb.append(" LEFT JOIN TimeAssociations on SubItems._id = TimeAssociations.ParentID AND TimeAssociations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN Times on TimeAssociations.TimeID = Times._id");
                    // The FROM clause is final here.
                    qb.setTables(sb.toString());
                    sb = new StringBuilder();
                    // Segment 1 is the sub item ID.
                    sb.append("SubItems._id = ")
                      .append(uri.getPathSegments().get(1));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // The time intervals of the instance in segment 1.
                case TimeIntervals: {
                    qb.setTables("TimeIntervals");
                    sb.append("TimeIntervals.InstanceId = ")
                      .append(uri.getPathSegments().get(1));
                    // Segment 1 is appended unquoted as the instance ID.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // The times attached to one parent. Segment 3 is the parent ID and segment 5 the
                // parent type. The aliases T and TA must also be used in the caller's projection
                // and selection.
                case Times: {
                    sb.append("Times T  JOIN TimeAssociations TA ON T._id = TA.TimeId");
                    qb.setTables(sb.toString());
                    sb = new StringBuilder();
                    sb.append("TA.ParentId = ")
                      .append(uri.getPathSegments().get(3))
                      .append(" AND TA.ParentType = ")
                      .append(uri.getPathSegments().get(5));
                    // Segments 3 and 5 are appended without quotes.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Events that start within one time interval. A time falls in the interval when
                // TI.StartDate <= T.StartDate < TI.EndDate, so for an interval from 100 to 200 a
                // start of 199 is included and a start of 200 is not.
                case TimespanForParent:
                case Timespan: {
                    // Path indexes: 1 instance ID, 4 data type index, 6 time interval ID,
                    // and for parent queries 7 parent type and 9 parent ID
                    String instanceid = uri.getPathSegments().get(1);
                    // The data type index is parsed so that only positive values add an index
                    // filter.
                    int dataTypeIndex = Integer.valueOf(uri.getPathSegments().get(4));
                    // The interval ID stays a string and is appended unquoted to the WHERE text
                    // below.
                    String timeInterval = uri.getPathSegments().get(6);

                    // Segments 7 and 9 are read only for the parent code, whose path pattern is
                    // longer.
                    if (uriCode == UriCode.TimespanForParent) {
                        parentType = DataType.fromInt(Integer.valueOf(uri.getPathSegments().get(7)));
                        parentId = Integer.valueOf(uri.getPathSegments().get(9));
                    }

                    // The inner JOIN to Locations on E.LocationID drops every row where no event
                    // matched, so times of non-event parents and intervals with no events produce
                    // no rows despite the earlier LEFT joins. UserData is always joined here,
                    // whatever the settings flags say.
                    sb.append("TimeIntervals TI LEFT JOIN Times T ON T.StartDate >= TI.StartDate AND T.StartDate < TI.EndDate ")
                      .append("LEFT JOIN TimeAssociations TA ON TA.TimeID = T._id ")
                      .append("LEFT JOIN Events E ON TA.ParentType = ")
                      .append(DataType.Event)
                      .append(" AND TA.ParentID = E._id ")
                      .append("JOIN Locations ON Locations._id = E.LocationID ")
                      .append("LEFT JOIN Instances ON Locations.InstanceId = Instances._id ")
                      // Add left join to the userdata table for the current event time
                      .append(" LEFT JOIN UserData ON TA._id = UserData.ParentId AND UserData.ParentType = ")
                      .append(DataType.Event.toInt());
                    // The parent join is built with Event as the child type, because the rows
                    // listed here are events.
                    if (uriCode == UriCode.TimespanForParent)
                        sb.append(SeedUtils.getJoinStringForListQueriesWithParent(DataType.Event, parentType));
                    // The FROM clause is final here.
                    qb.setTables(sb.toString());
                    sb = new StringBuilder();
                    // Same instance rule as the list branch: rows without an instance, plus the
                    // active instance from segment 1.
                    sb.append("(Instances._id IS NULL OR (Instances.Active=1 AND Instances._id = ")
                      .append(instanceid)
                      .append("))");

                    // E.DataTypeIndex is filtered only when the index is above 0.
                    if (dataTypeIndex > 0) {
                        sb.append(" AND E.DataTypeIndex = ").append(dataTypeIndex);
                    }

                    // Limits the rows to the single interval chosen in path segment 6.
                    sb.append(" AND TI._id = ").append(timeInterval);
                    // The parent clause is added only for the parent code and is always prefixed
                    // with AND here.
                    if (uriCode == UriCode.TimespanForParent)
                        sb.append(" AND ").append(SeedUtils.getWhereClauseForListQueriesWithParent(DataType.Event, parentType, parentId));
                    qb.appendWhere(sb.toString());

                    break;
                }
                // Stories from one feed only, named by a fixed feed ID in the code rather than by
                // the URI.
                case Ticker: {
                    qb.setTables("StoryCache");
                    sb.append("StoryCache.FeedID = ");
                    // fixed feed ID used for the ticker
                    sb.append(25261);
                    qb.appendWhere(sb.toString());
                    break;
                }
                // User data for one parent. This pattern puts the parent ID at path segment 2 and
                // the parent type at segment 4, the same positions that delete and update read.
                case UserData: {
                    qb.setTables("UserData");
                    sb = new StringBuilder();
                    sb.append("ParentID = ")
                      .append(uri.getPathSegments().get(2))
                      .append(" AND ParentType = ")
                      .append(uri.getPathSegments().get(4));
                    // Both segments are appended without quotes.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // The map whose FileName equals segment 1. The value is wrapped in single quotes
                // but not escaped, so a quote inside the file name would end the string early.
                case TiledMap: {
                    qb.setTables("Maps");
                    sb.append("FileName = '")
                      .append(uri.getPathSegments().get(1)).append("'");
                    qb.appendWhere(sb.toString());
                    break;
                }
                // The annotations of the layer in segment 1.
                case TiledMapAnnotations: {
                    qb.setTables("MapAnnotations");
                    sb.append("LayerID = ")
                      .append(uri.getPathSegments().get(1));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // The pins of the map in segment 1, read from the MapPins table, the same table
                // that insert, delete and update use for this code.
                case TiledMapFlags: {
                    qb.setTables("MapPins");
                    sb.append("MapID = ")
                      .append(uri.getPathSegments().get(1));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // The layers of the map in segment 1.
                case TiledMapLayers: {
                    qb.setTables("MapLayers");
                    sb.append("MapID = ")
                      .append(uri.getPathSegments().get(1));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Searches annotation names within the map in segment 1 for the trimmed text in
                // segment 3, matching it anywhere in the name.
                case TiledMapSearch: {
                    sb.append("MapAnnotations")
                      .append(" JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id")
                      .append(" JOIN Maps ON MapLayers.MapID = Maps._id");
                    qb.setTables(sb.toString());
                    // Segment 3 is the search text.
                    String searchValue = uri.getPathSegments().get(3);
                    // sqlEscapeString wraps the text in single quotes and doubles any quote inside
                    // it. The substring then removes the outer pair, so "cat's " becomes cat''s
                    // inside LIKE '%cat''s%'. The LIKE wildcards % and _ are not escaped and still
                    // match any text.
                    searchValue = DatabaseUtils.sqlEscapeString(searchValue.trim());
                    // Strip the quotes added by sqlEscapeString so the value fits inside the LIKE pattern
                    searchValue = searchValue.substring(1, searchValue.length() - 1);
                    sb = new StringBuilder();
                    sb.append("Maps._id = ")
                      .append(uri.getPathSegments().get(1))
                      .append(" AND MapAnnotations.Name LIKE '%")
                      .append(searchValue)
                      .append("%'");
                    // The map ID from segment 1 is appended unquoted, and the escaped search text
                    // sits inside the LIKE pattern.
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Vendor detail uses the common detail layout keyed on Vendors._id, with flags
                // looked up at index 0.
                case Vendor: {
                    DataType dataType = DataType.Vendor;

                    // Join on Images table
                    sb.append("Vendors LEFT JOIN ImageAssociations ON Vendors._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(dataType)
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");

                    // Any one of the three flags adds the UserData join.
                    Boolean hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.FavoritesEnabled);
                    Boolean hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.RatingsEnabled);
                    Boolean hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.VotesEnabled);
                    // With all three flags clear, neither user data table is joined.
                    if (hasFavorites || hasRatings || hasVotes) {
                        // Add left join to the userdata table for the current detail item
                        sb.append(" LEFT JOIN UserData ON Vendors._id = UserData.ParentId AND UserData.ParentType = ")
                          .append(dataType);

                        // If any of the UserDataTotals settings are checked for this datatype,
                        // we need to join on the UserDataTotals table
                        hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalFavoritesEnabled);
                        // The total-related flags reuse the same locals and are checked only
                        // inside the UserData branch.
                        hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.AvgRatingEnabled);
                        hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalVotesEnabled);
                        if (hasFavorites || hasRatings || hasVotes) {
                            sb.append(" LEFT JOIN UserDataTotals ON Vendors._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ")
                              .append(dataType);
                        }
                    }

                    // If the detail view's "Use Notes" setting is checked, we also join to the Notes table
                    Boolean detailUseNotes = SeedPreferences.hasFlag(dataType, 0, DetailSettingsFlags.UseNotes);
                    // Notes follow the Vendor UseNotes detail setting.
                    if (detailUseNotes)
                        sb.append(" LEFT JOIN Notes ON Vendors._id = Notes.ParentID AND Notes.ParentType = ")
                          .append(dataType);

                    // Map annotations and times are optionally included in vendor detail queries, so we
                    // join on the associated tables.
                    sb.append(" LEFT JOIN MapAnnotations ON Vendors._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id")
                      .append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    // Each map annotation and each time association adds a row for the same
                    // vendor.
                    sb.append(" LEFT JOIN TimeAssociations on Vendors._id = TimeAssociations.ParentID AND TimeAssociations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN Times on TimeAssociations.TimeID = Times._id");
                    // The FROM clause is final here.
                    qb.setTables(sb.toString());
                    sb = new StringBuilder();
                    // Segment 1 is the vendor ID.
                    sb.append("Vendors._id = ")
                      .append(uri.getPathSegments().get(1));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // VendorItem detail uses the common detail layout keyed on VendorItems._id, with
                // flags looked up at index 0.
                case VendorItem: {
                    DataType dataType = DataType.VendorItem;

                    // Join on Images table
                    sb.append("VendorItems LEFT JOIN ImageAssociations ON VendorItems._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ")
                      .append(dataType)
                      .append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");

                    // Any one of the three flags adds the UserData join.
                    Boolean hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.FavoritesEnabled);
                    Boolean hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.RatingsEnabled);
                    Boolean hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.VotesEnabled);
                    // With all three flags clear, neither user data table is joined.
                    if (hasFavorites || hasRatings || hasVotes) {
                        // Add left join to the userdata table for the current detail item
                        sb.append(" LEFT JOIN UserData ON VendorItems._id = UserData.ParentId AND UserData.ParentType = ")
                          .append(dataType);

                        // If any of the UserDataTotals settings are checked for this datatype,
                        // we need to join on the UserDataTotals table
                        hasFavorites = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalFavoritesEnabled);
                        // The total-related flags reuse the same locals and are checked only
                        // inside the UserData branch.
                        hasRatings = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.AvgRatingEnabled);
                        hasVotes = SeedPreferences.hasFlag(dataType, 0, UserDataFlags.TotalVotesEnabled);
                        if (hasFavorites || hasRatings || hasVotes) {
                            sb.append(" LEFT JOIN UserDataTotals ON VendorItems._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ")
                              .append(dataType);
                        }
                    }

                    // If the detail view's "Use Notes" setting is checked, we also join to the Notes table
                    Boolean detailUseNotes = SeedPreferences.hasFlag(dataType, 0, DetailSettingsFlags.UseNotes);
                    // Notes follow the VendorItem UseNotes detail setting.
                    if (detailUseNotes)
                        sb.append(" LEFT JOIN Notes ON VendorItems._id = Notes.ParentID AND Notes.ParentType = ")
                          .append(dataType);

                    // Map annotations and times are optionally included in vendor item detail queries, so we
                    // join on the associated tables.
                    sb.append(" LEFT JOIN MapAnnotations ON VendorItems._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id")
                      .append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    // Each map annotation and each time association adds a row for the same vendor
                    // item.
                    sb.append(" LEFT JOIN TimeAssociations on VendorItems._id = TimeAssociations.ParentID AND TimeAssociations.ParentType = ")
                      .append(dataType)
                      .append(" LEFT JOIN Times on TimeAssociations.TimeID = Times._id");
                    // The FROM clause is final here.
                    qb.setTables(sb.toString());
                    sb = new StringBuilder();
                    // Segment 1 is the vendor item ID.
                    sb.append("VendorItems._id = ")
                      .append(uri.getPathSegments().get(1));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // The weather rows of the instance in segment 1.
                case Weather: {
                    qb.setTables("WeatherItems");
                    sb.append("WeatherItems.InstanceID = ")
                      .append(uri.getPathSegments().get(1));
                    qb.appendWhere(sb.toString());
                    break;
                }
                // Codes with no read branch, such as UserDataTotals, Asset, CTMapDropPin and
                // TiledMapLayer, end up here.
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // Now that our query is built, execute it over the database we extracted earlier.
            c = qb.query(db, proj, sel, selectionArgs, groupBy, null, sortOrder);
        }

        // Set appropriate notification URI.
        if (c != null)
            c.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor watches the query URI itself. setNotificationUri also observes descendants,
        // so when insert notifies the same URI with the new row ID appended, an open cursor on
        // that URI reloads.
        return c;
    }

    /**
     * Simple method used to return an appropriate MIME type based on the passed in URI.
     */
    @Override
    public String getType(Uri uri) {
        // Maps the matched code to a MIME type. Codes not listed in the outer switch fall through
        // to the exception after it.
        UriCode uriCode = UriCode.fromInt(mURIMatcher.match(uri));
        switch (uriCode) {
        case Ads:
            return "vnd.android.cursor.dir/vnd.seedlabs.ad";
        case CellButtonFormat:
            return "vnd.android.cursor.dir/vnd.seedlabs.cellbuttonformat";
        case CellLineFormat:
            return "vnd.android.cursor.dir/vnd.seedlabs.celllineformat";
        case DataTypeList:
        case DataTypeListForParent:
            // Only plain and parent lists read segment 3. DataTypeListEmbedded is not listed, so
            // an embedded list URI ends in the exception.
            DataType dt = DataType.fromInt(Integer.valueOf(uri.getPathSegments().get(3)));
            switch (dt) {
                case Item:
                    return "vnd.android.cursor.dir/vnd.seedlabs.item";
                case SubItem:
                    return "vnd.android.cursor.dir/vnd.seedlabs.subitem";
                case Event:
                    return "vnd.android.cursor.dir/vnd.seedlabs.event";
                case Sponsor:
                    return "vnd.android.cursor.dir/vnd.seedlabs.sponsor";
                case Vendor:
                    return "vnd.android.cursor.dir/vnd.seedlabs.vendor";
                case VendorItem:
                    return "vnd.android.cursor.dir/vnd.seedlabs.vendoritem";
                case List:
                    return "vnd.android.cursor.dir/vnd.seedlabs.list";
                default:
                    // Any list data type not named above gets the ad list MIME type.
                    return "vnd.android.cursor.dir/vnd.seedlabs.ad";
            }
        case Instances:
            return "vnd.android.cursor.dir/vnd.seedlabs.instance";
        case Item:
            return "vnd.android.cursor.item/vnd.seedlabs.item";
        case Locations:
            return "vnd.android.cursor.dir/vnd.seedlabs.location";
        case Event:
            return "vnd.android.cursor.item/vnd.seedlabs.event";
        case Sponsor:
            return "vnd.android.cursor.item/vnd.seedlabs.sponsor";
        case SubItem:
            return "vnd.android.cursor.item/vnd.seedlabs.subitem";
        case Vendor:
            return "vnd.android.cursor.item/vnd.seedlabs.vendor";
        case VendorItem:
            return "vnd.android.cursor.item/vnd.seedlabs.vendoritem";
        case Stories:
            return "vnd.android.cursor.dir/vnd.seedlabs.story";
        case Story:
            return "vnd.android.cursor.item/vnd.seedlabs.story";
        case Feeds:
            return "vnd.android.cursor.dir/vnd.seedlabs.feed";
        case ScavengerList:
            return "vnd.android.cursor.item/vnd.seedlabs.scavenger";
        case MenuItems:
        case MenuItemsSubMenu:
        case MenuItemsSliding:
            return "vnd.android.cursor.dir/vnd.seedlabs.menuitem";
        case PushMessageTopics:
            return "vnd.android.cursor.dir/vnd.seedlabs.pushtopic";
        }
        // Reached by every code the outer switch does not return for.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Called to insert the provided values into the database.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // insert, delete and update are synchronized on the provider instance, so these three
        // never run at the same time. query and applyBatch are not synchronized.
        LogUtils.LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

        UriCode uriCode = UriCode.fromInt(mURIMatcher.match(uri));

        // Determine the appropriate database name, based on the instance of this app
        String skin = SeedPreferences.getSelectedSkin(getContext());
        boolean childSkin = !skin.equals(EventApplication.getClientEventID());
        String currentDBName;
        // The same name rule as query, with the test negated.
        if (!childSkin && EventApplication.getDatabaseVersion(getContext()) != EventApplication.NO_DATABASE_VERSION)
            currentDBName = String.format("%1$s_%2$s.sqlite", skin, EventApplication.getDatabaseVersion(getContext()));
        else
            currentDBName = String.format("%1$s.sqlite", skin);
        // Determine if the passed helper matches the db we need
        if (!mOpenHelper.getDBName().equalsIgnoreCase(currentDBName)) {
            // The old helper is closed before it is replaced, and the comparison ignores case.
            mOpenHelper.close();
            if (childSkin)
                mOpenHelper = new DBHelper(getContext(), skin);
            else
                mOpenHelper = new DBHelper(getContext(), skin, EventApplication.getDatabaseVersion(getContext()));
        }
        // Inserts need the writable database of the current helper.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Choose the table to use based on the passed URI; unmatched URIs insert into Ads.
        String tableName = "Ads";
        long rowID;

        // Some codes write to tables whose names differ from the code: ScavengerItem goes to
        // ScavCompletes, while ScavengerList and Story both go to StoryCache.
        switch (uriCode) {
            case Ads:
                tableName = "Ads";
                break;
            case BeaconLogs:
                tableName = "BeaconLogs";
                break;
            case Note:
                tableName = "Notes";
                break;
            case ScavengerItem:
                tableName = "ScavCompletes";
                break;
            case ScavengerList:
            case Story:
                tableName = "StoryCache";
                break;
            case TiledMapFlags:
                tableName = "MapPins";
                break;
            case UserData:
                tableName = "UserData";
                break;
            case Vendor:
                tableName = "Vendors";
                break;
            case Weather:
                tableName = "WeatherItems";
                break;
            case CTMapDropPin:
                tableName = "CTMapDropPins";
                break;
            case UserDataTotals:
                tableName = "UserDataTotals";
                break;
        }

        // SQLiteDatabase.insert returns -1 when the row could not be inserted, and that case falls
        // through to the SQLException below.
        rowID = db.insert(tableName, null, values);

        // If successful, notify the content resolver of the change.
        if (rowID >= 0) {
            // The new row ID is appended to the request URI, so row 42 gives the same URI ending
            // in /42. That URI is notified and returned to the caller.
            Uri procuri = ContentUris.withAppendedId(uri, rowID);
            getContext().getContentResolver().notifyChange(procuri, null);
            return procuri;
        }

        // In the event of an error, throw an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Called to delete 1 or more rows from the database based on the given URI.
     */
    @Override
    public synchronized int delete(Uri uri, String sel, String[] selectionArgs) {
        // A delete always targets the database for the currently selected skin, found the same way
        // as in insert.
        LogUtils.LOGV(TAG, "delete(uri=" + uri + ")");

        UriCode uriCode = UriCode.fromInt(mURIMatcher.match(uri));

        // Determine the appropriate database name, based on the instance of this app
        String skin = SeedPreferences.getSelectedSkin(getContext());
        boolean childSkin = !skin.equals(EventApplication.getClientEventID());
        String currentDBName;
        // The same name rule as insert.
        if (!childSkin && EventApplication.getDatabaseVersion(getContext()) != EventApplication.NO_DATABASE_VERSION)
            currentDBName = String.format("%1$s_%2$s.sqlite", skin, EventApplication.getDatabaseVersion(getContext()));
        else
            currentDBName = String.format("%1$s.sqlite", skin);
        // Determine if the passed helper matches the db we need
        if (!mOpenHelper.getDBName().equalsIgnoreCase(currentDBName)) {
            // The old helper is closed before it is replaced, and the comparison ignores case.
            mOpenHelper.close();
            if (childSkin)
                mOpenHelper = new DBHelper(getContext(), skin);
            else
                mOpenHelper = new DBHelper(getContext(), skin, EventApplication.getDatabaseVersion(getContext()));
        }
        // Deletes need the writable database of the current helper.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Choose the table to use based on the passed URI.
        int count;
        // Every code that reaches db.delete sets a table name. All other codes throw in the
        // default branch.
        String tablename = "";
        StringBuilder sbselection = null;

        // For every code except UserData the caller's selection is used as given, and
        // SQLiteDatabase.delete removes every row of the table when that selection is null.
        switch (uriCode) {
        case Note:
            tablename = "Notes";
            break;
        case ScavengerList:
        case Story:
            tablename = "StoryCache";
            break;
        case TiledMapFlags:
            tablename = "MapPins";
            break;
        case UserData:
            tablename = "UserData";
            // For UserData, the caller's selection and the parent filter are each parenthesized
            // and combined with AND. With sel "Type = 1" and segments "15" and "3" the result is
            // "(Type = 1) AND (ParentID = 15 AND ParentType = 3)".
            sbselection = new StringBuilder();
            if (!TextUtils.isEmpty(sel))
                sbselection.append("(").append(sel).append(") AND ");
            sbselection.append("(")
                       .append("ParentID = ")
                       .append(uri.getPathSegments().get(2))
                       .append(" AND ParentType = ")
                       .append(uri.getPathSegments().get(4))
                       .append(")");
            break;
        case Weather:
            tablename = "WeatherItems";
            break;
        case CTMapDropPin:
            tablename = "CTMapDropPins";
            break;
        case UserDataTotals:
            tablename = "UserDataTotals";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Selection arguments bind only to placeholders in the caller's part, because the parent
        // values are written into the text.
        count = db.delete(tablename, sbselection == null ? sel : sbselection.toString(), selectionArgs);
        // Notify the content resolver of the change.
        getContext().getContentResolver().notifyChange(uri, null);
        // notifyChange runs even when no rows were removed.
        return count;
    }

    /**
     * Called to update 1 or more rows from the database based on the given URI.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String sel, String[] selectionArgs) {
        // notifyUpdate is cleared only for the raw Sql code, so every other successful update
        // notifies the URI.
        LogUtils.LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");

        int count = 0;
        // Codes with no case in the switch below throw IllegalArgumentException after the database
        // is opened.
        UriCode uriCode = UriCode.fromInt(mURIMatcher.match(uri));
        boolean notifyUpdate = true;
        // Determine the appropriate database name, based on the instance of this app
        String skin = SeedPreferences.getSelectedSkin(getContext());
        boolean childSkin = !skin.equals(EventApplication.getClientEventID());
        String currentDBName;
        // The same name rule as insert and delete.
        if (!childSkin && EventApplication.getDatabaseVersion(getContext()) != EventApplication.NO_DATABASE_VERSION)
            currentDBName = String.format("%1$s_%2$s.sqlite", skin, EventApplication.getDatabaseVersion(getContext()));
        else
            currentDBName = String.format("%1$s.sqlite", skin);
        // Determine if the passed helper matches the db we need
        if (!mOpenHelper.getDBName().equalsIgnoreCase(currentDBName)) {
            // The old helper is closed before it is replaced, and the comparison ignores case.
            mOpenHelper.close();
            if (childSkin)
                mOpenHelper = new DBHelper(getContext(), skin);
            else
                mOpenHelper = new DBHelper(getContext(), skin, EventApplication.getDatabaseVersion(getContext()));
        }
        // Updates need the writable database of the current helper.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        StringBuilder sbselection = null;
        switch (uriCode) {
        // The row ID from segment 1 is always applied, and any caller selection is ANDed after it.
        // Segment "7" with sel "Version < 3" gives "_id = 7 AND (Version < 3)".
        case Asset:
            count = db.update("Assets", values, "_id = " + uri.getPathSegments().get(1) + (!StringUtils.isNullOrEmpty(sel) ? " AND (" + sel + ")" : ""), selectionArgs);
            break;
        case Note:
            // The caller's selection is used as given, and a null selection updates every row in
            // Notes.
            count = db.update("Notes", values, sel, selectionArgs);
            break;
        case ScavengerItem:
            // Updates go to ScavengerItems, while insert for this code writes to ScavCompletes.
            count = db.update("ScavengerItems", values, sel, selectionArgs);
            break;
        case TiledMapFlags:
            count = db.update("MapPins", values, sel, selectionArgs);
            break;
        case TiledMapLayer:
            // The same ID-plus-selection rule as Asset, applied to MapLayers.
            count = db.update("MapLayers", values, "_id = " + uri.getPathSegments().get(1) + (!StringUtils.isNullOrEmpty(sel) ? " AND (" + sel + ")" : ""), selectionArgs);
            break;
        case UserData:
            // The same combined filter as delete: caller selection AND parent ID and type from
            // segments 2 and 4.
            sbselection = new StringBuilder();
            if (!TextUtils.isEmpty(sel))
                sbselection.append("(").append(sel).append(") AND ");
            sbselection.append("(")
                       .append("ParentID = ")
                       .append(uri.getPathSegments().get(2))
                       .append(" AND ParentType = ")
                       .append(uri.getPathSegments().get(4))
                       .append(")");
            count = db.update("UserData", values, sbselection.toString(), selectionArgs);
            break;
        case UserDataTotals:
            count = db.update("UserDataTotals", values, sel, selectionArgs);
            break;
        case CTMapDropPin:
            // The same ID-plus-selection rule as Asset, applied to CTMapDropPins.
            count = db.update("CTMapDropPins", values, "_id = " + uri.getPathSegments().get(1) + (!StringUtils.isNullOrEmpty(sel) ? " AND (" + sel + ")" : ""), selectionArgs);
            break;
        // The statement comes from the "sql" entry of the values, and the selection and its
        // arguments are ignored. count is 1 if execSQL succeeds and 0 if it throws, and the
        // exception is only logged.
        case Sql:
            // Raw SQL never triggers a change notification, so open cursors do not reload after
            // it.
            notifyUpdate = false;
            try {
                db.execSQL(values.getAsString("sql"));
                count = 1;
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            break;
        default:
            // Unknown codes throw before any notification is sent.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notify the content resolver of the change.
        if (notifyUpdate)
            getContext().getContentResolver().notifyChange(uri, null);
        // For the Sql code the count only reports whether execSQL succeeded, not how many rows
        // changed.
        return count;
    }

    /**
     * Applies the given list of operations in a transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Determine the appropriate database name, based on the instance of this app
        String skin = SeedPreferences.getSelectedSkin(getContext());
        // The batch picks its database the same way as the single-row methods, so the helper is
        // normally already current when each operation calls back into insert, update or delete.
        boolean childSkin = !skin.equals(EventApplication.getClientEventID());
        String currentDBName;
        if (!childSkin && EventApplication.getDatabaseVersion(getContext()) != EventApplication.NO_DATABASE_VERSION)
            currentDBName = String.format("%1$s_%2$s.sqlite", skin, EventApplication.getDatabaseVersion(getContext()));
        else
            currentDBName = String.format("%1$s.sqlite", skin);
        // Determine if the passed helper matches the db we need
        if (!mOpenHelper.getDBName().equalsIgnoreCase(currentDBName)) {
            // The old helper is closed before it is replaced, and the comparison ignores case.
            mOpenHelper.close();
            if (childSkin)
                mOpenHelper = new DBHelper(getContext(), skin);
            else
                mOpenHelper = new DBHelper(getContext(), skin, EventApplication.getDatabaseVersion(getContext()));
        }
        // The operations call back into this provider's insert, update and delete, which get the
        // writable database from the same helper. While the skin and version stay the same the
        // helper is not replaced, so those writes run inside this transaction.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The transaction is opened on the helper chosen above, before any operation runs.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            // The results array is also passed to each apply call, so an operation can refer back
            // to the results of earlier ones by index.
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];

            // Apply each operation; a failed operation ends the batch and rolls the transaction back.
            for (int i = 0; i < numOperations; i++)
                results[i] = operations.get(i).apply(this, results, i);
            // Reached only if no operation threw. Without this call, endTransaction rolls back
            // every write in the batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // endTransaction always runs: it commits when the batch was marked successful and
            // rolls back otherwise, and any exception still reaches the caller.
            db.endTransaction();
        }
    }
}
