package com.obvavia.mudtoberfest.enums;

import com.obvavia.mudtoberfest.util.SeedPreferences;

/**
 * The kind of section header a list shows, set per data type and data type index in the skin's settings
 * under "ListHeaderType_{dataType}_{dataTypeIndex}".
 */
public enum ListHeaderType {
    /** No headers: the list needs no header data. */
    None,
    /** Headers named in the CustomListHeaders table, joined to each row by its CustomListHeaderID. */
    Custom;

    public static ListHeaderType getHeaderTypeFromSettings(SeedPreferences settings, DataType dataType, int dataTypeIndex) {
        int value = settings.getInt("ListHeaderType_" + dataType + "_" + dataTypeIndex, None.ordinal());
        return value == Custom.ordinal() ? Custom : None;
    }
}
