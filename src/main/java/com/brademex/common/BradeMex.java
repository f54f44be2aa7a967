package com.brademex.common;

/**
 * The location settings an app sets: how much of the location the ad requests carry.
 */
public class BradeMex {
    /**
     * NORMAL sends the location as known, TRUNCATED rounds it, DISABLED sends none.
     */
    public enum LocationAwareness {
        NORMAL,
        TRUNCATED,
        DISABLED
    }

    /**
     * Volatile so a change made on any thread is seen by the next request built.
     */
    private static volatile LocationAwareness locationAwareness = LocationAwareness.NORMAL;
    // Decimal digits kept when the awareness is TRUNCATED.
    private static volatile int locationPrecision = 6;

    public static LocationAwareness getLocationAwareness() {
        return locationAwareness;
    }

    public static void setLocationAwareness(LocationAwareness awareness) {
        locationAwareness = awareness;
    }

    public static int getLocationPrecision() {
        return locationPrecision;
    }

    /**
     * Not checked: a negative value makes TRUNCATED round to tens or coarser.
     */
    public static void setLocationPrecision(int precision) {
        locationPrecision = precision;
    }
}
