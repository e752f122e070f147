package com.obvavia.mudtoberfest.enums;

/**
 * Bit flags kept in a detail view's settings.
 */
public enum DetailSettingsFlags {
    UseNotes(1);

    private final int mFlag;

    DetailSettingsFlags(int flag) {
        mFlag = flag;
    }

    public int toInt() {
        return mFlag;
    }
}
