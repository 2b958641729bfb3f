/*
 * Holds one shadow zone: a centre, a radius, a title, a description and an id. Title and
 * description are fixed once built, while position and radius have setters, and getRadiusText
 * formats the radius for display.
 */
package com.gallatro.database;

import java.io.Serializable;

/**
 * A zone where the user's position is not shown to others. The radius is in metres.
 */
public class ShadowZone implements Serializable {

    private String id;
    private String title;
    private String description;
    private double latitude;
    private double longitude;
    private double radius;

    public ShadowZone() {
    }

    public ShadowZone(String title, String description, double latitude, double longitude, double radius) {
        this.title = title;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    /**
     * The constructor without an id serves a zone that has no id yet. This one chains to it and
     * then sets the id, which setId can also fill in later.
     */
    public ShadowZone(String id, String title, String description, double latitude, double longitude, double radius) {
        this(title, description, latitude, longitude, radius);
        this.id = id;
    }

    /**
     * The radius in whole metres, e.g. "25 m".
     */
    public String getRadiusText() {
        // Math.round on a double gives a long rounded half up, so 24.5 shows "25 m" and 24.4 shows
        // "24 m".
        return Math.round(radius) + " m";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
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

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
