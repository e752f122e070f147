package com.obvavia.mudtoberfest.util;

import com.obvavia.mudtoberfest.enums.DataType;
import com.obvavia.mudtoberfest.enums.ListHeaderType;

/**
 * SQL pieces shared by the list queries of EventContentProvider.
 */
public class SeedUtils {
    /** The table that holds the rows of a list's data type. */
    public static String getTableNameForDataType(DataType dataType) {
        switch (dataType) {
            case Event:
                return "Events";
            case Item:
                return "Items";
            case SubItem:
                return "SubItems";
            case Sponsor:
                return "Sponsors";
            case Vendor:
                return "Vendors";
            case VendorItem:
                return "VendorItems";
            case List:
                return "Lists";
            default:
                throw new IllegalArgumentException("No list table for data type " + dataType.name());
        }
    }

    /**
     * Outer joins to Instances: events reach it through their location, other types through their InstanceID.
     * A row of no instance keeps a NULL Instances._id.
     */
    public static String getJoinStringForInstanceTable(DataType dataType) {
        if (dataType == DataType.Event)
            return " LEFT JOIN Locations ON Events.LocationID = Locations._id"
                 + " LEFT JOIN Instances ON Locations.InstanceID = Instances._id";
        return " LEFT JOIN Instances ON " + getTableNameForDataType(dataType) + ".InstanceID = Instances._id";
    }

    /** The join that brings a list's section headers; empty when the header type needs no table. */
    public static String getJoinStringForHeaderData(ListHeaderType type, DataType dataType, String mainTable, int instanceId) {
        if (type != ListHeaderType.Custom)
            return "";
        return " LEFT JOIN CustomListHeaders ON " + mainTable + ".CustomListHeaderID = CustomListHeaders._id"
             + " AND CustomListHeaders.DataType = " + dataType
             + " AND (CustomListHeaders.InstanceID = 0 OR CustomListHeaders.InstanceID = " + instanceId + ")";
    }

    /**
     * The tables that tie a list's rows to their parent. Events are tied only through Locations,
     * which both the event list and the timespan query join under that name.
     */
    public static String getJoinStringForListQueriesWithParent(DataType dataType, DataType parentType) {
        if (dataType == DataType.Item && parentType == DataType.Event)
            return " JOIN Participants ON Items._id = Participants.ItemID";
        return "";
    }

    /** The condition that keeps the rows of the given parent. */
    public static String getWhereClauseForListQueriesWithParent(DataType dataType, DataType parentType, int parentId) {
        if (dataType == DataType.Event && parentType == DataType.Location)
            return "Locations._id = " + parentId;
        if (dataType == DataType.Item && parentType == DataType.Event)
            return "Participants.EventID = " + parentId;
        if (dataType == DataType.SubItem && parentType == DataType.Item)
            return "SubItems.ItemID = " + parentId;
        if (dataType == DataType.VendorItem && parentType == DataType.Vendor)
            return "VendorItems.VendorID = " + parentId;
        throw new IllegalArgumentException("No parent relation from " + dataType.name() + " to " + parentType.name());
    }
}
