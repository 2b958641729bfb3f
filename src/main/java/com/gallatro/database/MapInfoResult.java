/*
 * Holds what the server returns for a map query, split into places, friends and other users. It
 * has no setters, and each getter returns the array itself, so changing an element changes this
 * result.
 */
package com.gallatro.database;

/**
 * What the server finds around the point of a MapInfoRequest.
 */
public class MapInfoResult {

    private PetFriendly[] petFriendlies;
    private DeviceLocation[] friendsLocations;
    private DeviceLocation[] unknownUsersLocations;

    public MapInfoResult() {
    }

    public PetFriendly[] getPetFriendlies() {
        return petFriendlies;
    }

    public DeviceLocation[] getFriendsLocations() {
        return friendsLocations;
    }

    public DeviceLocation[] getUnknownUsersLocations() {
        return unknownUsersLocations;
    }
}
