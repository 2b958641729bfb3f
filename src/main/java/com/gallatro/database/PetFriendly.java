/*
 * Describes a pet friendly place for the map, search results and channel screens. Three
 * constructors cover a new place without an id, a known place with its id, and a bare id with
 * author and apiKey. getIcon and getDotIcon choose the drawable from type alone. The rest is plain
 * getters and setters; nothing here checks coordinates or contact fields.
 */
package com.gallatro.database;

import com.gallatro.wipet.R;

import java.io.Serializable;

/**
 * A pet friendly place. Type 8 is a professional place, which also has channels.
 */
public class PetFriendly implements Serializable {

    private int id;
    private String author;
    /**
     * Set only by the three-argument constructor or setApiKey.
     */
    private String apiKey;
    private String title;
    /**
     * 8 marks a professional place; it is the only value that changes the icon.
     */
    private int type;
    private String description;
    private double latitude;
    private double longitude;
    private String address;
    private String web;
    private String mail;
    private String phone;
    /**
     * Getter only; stays 0 unless filled by other code.
     */
    private int maxChannels;
    private int channelsMode;
    private String picture;
    /**
     * Display text, set by the caller; nothing here computes it from the coordinates.
     */
    private String distanceToText;

    public PetFriendly() {
    }

    /**
     * id stays 0, so a place built this way has no server id yet.
     */
    public PetFriendly(String title, int type, String description, String author, double latitude, double longitude) {
        this.title = title;
        this.type = type;
        this.description = description;
        this.author = author;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public PetFriendly(int id, String title, int type, String description, String author, double latitude, double longitude) {
        // Chains to the six-argument constructor, then adds the id, so both build the same fields.
        this(title, type, description, author, latitude, longitude);
        this.id = id;
    }

    /**
     * Leaves title, type and coordinates empty, so type is 0 and getDotIcon gives the ordinary
     * marker.
     */
    public PetFriendly(int id, String author, String apiKey) {
        this.id = id;
        this.author = author;
        this.apiKey = apiKey;
    }

    /**
     * Image shown for this place in the map menu.
     */
    public int getIcon() {
        // Delegates, so the menu image and the map marker always match; giving the menu its own
        // image means changing only this method.
        return getDotIcon();
    }

    /**
     * Marker of this place on the map and in the search results: professional places have their own.
     */
    public int getDotIcon() {
        // Only type 8 gets the professional marker; for example type 3 or 0 both give petfriendly.
        return type == 8 ? R.drawable.ic_dot_protect : R.drawable.petfriendly;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getMaxChannels() {
        return maxChannels;
    }

    public int getChannelsMode() {
        return channelsMode;
    }

    public void setChannelsMode(int channelsMode) {
        this.channelsMode = channelsMode;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getDistanceToText() {
        return distanceToText;
    }

    public void setDistanceToText(String distanceToText) {
        this.distanceToText = distanceToText;
    }
}
