package com.obvavia.mudtoberfest.enums;

/**
 * Bit flags, kept in a list's or detail view's settings, that turn on the user data features.
 */
public enum UserDataFlags {
    FavoritesEnabled(1),
    RatingsEnabled(2),
    VotesEnabled(4),
    TotalFavoritesEnabled(8),
    AvgRatingEnabled(16),
    TotalVotesEnabled(32);

    private final int mFlag;

    UserDataFlags(int flag) {
        mFlag = flag;
    }

    public int toInt() {
        return mFlag;
    }
}
