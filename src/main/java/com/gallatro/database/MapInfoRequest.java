/*
 * Describes one map query around a point: which kinds of items to return, the place types to
 * include, the centre and the radius. Only setters exist, so the object is filled field by field
 * and handed on whole. Boolean flags left unset stay false.
 */
package com.gallatro.database;

import com.gallatro.register.User;

import java.util.List;

/**
 * What the map asks the server for around a point: friends, users and places within zoom metres.
 */
public class MapInfoRequest {

    private User user;
    private boolean getFriends;
    private boolean getUsers;
    private boolean getAllPetFriendlies;
    private boolean getPetFriendlies;
    /**
     * Place type codes like PetFriendly.type; stays null until set.
     */
    private List<Integer> petFriendlyTypes;
    private double latitude;
    private double longitude;
    /**
     * Radius in metres around latitude and longitude.
     */
    private double zoom;

    public MapInfoRequest() {
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setGetFriends(boolean getFriends) {
        this.getFriends = getFriends;
    }

    public void setGetUsers(boolean getUsers) {
        this.getUsers = getUsers;
    }

    public void setGetAllPetFriendlies(boolean getAllPetFriendlies) {
        this.getAllPetFriendlies = getAllPetFriendlies;
    }

    public void setGetPetFriendlies(boolean getPetFriendlies) {
        this.getPetFriendlies = getPetFriendlies;
    }

    public void setPetFriendlyTypes(List<Integer> petFriendlyTypes) {
        this.petFriendlyTypes = petFriendlyTypes;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }
}
