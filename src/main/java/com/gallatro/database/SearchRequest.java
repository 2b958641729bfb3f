package com.gallatro.database;

/**
 * A free text search of friends, users and places, near the user when the location is known.
 */
public class SearchRequest {

    private String userId;
    private String nickname;
    private String searchTerm;
    private double latitude;
    private double longitude;

    public SearchRequest() {
    }

    public SearchRequest(String userId, String nickname, String searchTerm) {
        this.userId = userId;
        this.nickname = nickname;
        this.searchTerm = searchTerm;
    }

    public void setUserLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
