package com.obvavia.mudtoberfest.enums;

/**
 * The kinds of content the app holds. Its number is the ParentType/DataType stored in the database,
 * and toString() gives that number, so a DataType can be appended straight into SQL.
 */
public enum DataType {
    None(0),
    Event(1),
    Item(2),
    SubItem(3),
    Sponsor(4),
    Vendor(5),
    VendorItem(6),
    List(7),
    Location(8),
    FeaturedContent(9),
    Beacon(10),
    ScavengerHunt(11);

    private final int mValue;

    DataType(int value) {
        mValue = value;
    }

    public int toInt() {
        return mValue;
    }

    /** The data type with the given number, or None when no type has it. */
    public static DataType fromInt(int value) {
        for (DataType type : values()) {
            if (type.mValue == value)
                return type;
        }
        return None;
    }

    @Override
    public String toString() {
        return Integer.toString(mValue);
    }
}
