package com.gallatro.database;

import android.content.Context;

import com.gallatro.wipet.Home;

import java.util.Date;

/**
 * A user's position at a time: what the map shows for friends and other users, and what the phone
 * sends of its own position (for the pet petId of the user userId).
 */
public class DeviceLocation {

    private String petId;
    private String userId;
    private String nickname;
    private double latitude;
    private double longitude;
    private Date gpsDate;

    public DeviceLocation() {
    }

    public DeviceLocation(String petId, float latitude, float longitude, Date gpsDate, String userId) {
        this.petId = petId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsDate = gpsDate;
        this.userId = userId;
    }

    /**
     * Sends this position to the server, which keeps it as the user's last one.
     */
    public void sendToServer(Context context) {
        Home.mClient.invokeApi("SendPosition", this, DeviceLocation.class, null);
    }

    public String getNickname() {
        return nickname;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getGPSDate() {
        return gpsDate;
    }
}
