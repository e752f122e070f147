package com.obvavia.mudtoberfest.enums;

/**
 * The routes of EventContentProvider; a route's UriMatcher code is its ordinal.
 */
public enum UriCode {
    Ads,
    Asset,
    Assets,
    Beacon,
    BeaconGroups,
    BeaconLogs,
    BeaconLogsGroups,
    BeaconTimes,
    CellButtonFormat,
    CellLineFormat,
    CTMapDropPin,
    DataTypeList,
    DataTypeListEmbedded,
    DataTypeListForParent,
    DetailContentControls,
    Event,
    EventInfo,
    EventWithItemInfo,
    Featured,
    Feedinator,
    Feeds,
    FeedType,
    GameTypes,
    GenericListItem,
    Instance,
    Instances,
    Item,
    Links,
    Locations,
    MenuItems,
    MenuItemsSliding,
    MenuItemsSubMenu,
    Note,
    PushMessageTopics,
    ScavengerHunt,
    ScavengerHunts,
    ScavengerItem,
    ScavengerList,
    Settings,
    Sponsor,
    Sql,
    Stories,
    Story,
    SubItem,
    Ticker,
    TiledMap,
    TiledMapAnnotations,
    TiledMapFlags,
    TiledMapLayer,
    TiledMapLayers,
    TiledMapSearch,
    TimeIntervals,
    Times,
    Timespan,
    TimespanForParent,
    UserData,
    UserDataTotals,
    Vendor,
    VendorItem,
    Weather,
    /** What UriMatcher.NO_MATCH stands for. */
    NoMatch;

    /** The route with the given matcher code; NoMatch for UriMatcher.NO_MATCH or any other unknown code. */
    public static UriCode fromInt(int code) {
        UriCode[] codes = values();
        return code >= 0 && code < codes.length ? codes[code] : NoMatch;
    }
}
