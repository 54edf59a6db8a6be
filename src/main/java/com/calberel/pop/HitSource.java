package com.calberel.pop;

/**
 * Where a hit came from. SOURCE stores the ordinal, so the order of the constants stays as it is.
 */
public enum HitSource {
    STANDARD, FRAGMENT, RSS;

    public String getName() {
        return name();
    }
}
