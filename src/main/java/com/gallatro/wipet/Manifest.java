/*
 * Holds two custom permission names, each prefixed with the app package, as string constants that
 * code can reference.
 */
package com.gallatro.wipet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gallatro.wipet.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.gallatro.wipet.permission.MAPS_RECEIVE";
    }
}
