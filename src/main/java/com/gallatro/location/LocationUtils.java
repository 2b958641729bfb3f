package com.gallatro.location;

/**
 * Useful constants for location activities
 */
public final class LocationUtils {

    //Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 20;
    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL =
            LocationUtils.MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    private static final int FASTEST_INTERVAL_IN_SECONDS = 15;
    // A fast frequency ceiling in milliseconds
    public static final long FASTEST_INTERVAL =
            LocationUtils.MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

    /**
     * Referenced above through the class name, which Java allows for this constant; it gives
     * UPDATE_INTERVAL 20000 ms and FASTEST_INTERVAL 15000 ms.
     */
    public static final int MILLISECONDS_PER_SECOND = 1000;

    //Connection error
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

}
