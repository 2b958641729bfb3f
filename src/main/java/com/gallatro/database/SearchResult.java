/*
 * Holds a search's answer as three arrays (pet-friendly places, friends' device locations and
 * other users' locations), offered through getters only, with no setters.
 */
package com.gallatro.database;

/**
 * What the server finds for a SearchRequest.
 */
public class SearchResult {

    private PetFriendly[] petFriendlies;
    private DeviceLocation[] friendsLocations;
    private DeviceLocation[] unknownUsersLocations;

    public SearchResult() {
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
