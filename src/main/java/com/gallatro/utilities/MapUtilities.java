/*
 * Static map and location helpers for the map screens. They measure distances with
 * Location.distanceBetween, format them as rounded meters or kilometers, decide when camera moves
 * need a data refresh, move the camera, and report the phone's position. Several helpers treat a
 * latitude of exactly 0 as an unknown position. Position reporting runs sendSmartphonePosition,
 * which calls isInShadowZone to check the phone against zones in the local database. It sends only
 * when the user has a pet, the position is known, and shadow zones are off or the phone is outside
 * every zone.
 */
package com.gallatro.utilities;

import android.content.Context;
import android.location.Location;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.gallatro.database.DeviceLocation;
import com.gallatro.database.ShadowZone;
import com.gallatro.database.WipetAlarm;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.util.Calendar;
import java.util.Date;

/**
 * Class that handles the Google Map functions
 *
 * Calculate distances
 * Set Camera to some position
 * Make actions when user moves in the map
 * Send position to server
 * Process shadow Zone
 */
public class MapUtilities {

    /**
     * Minimum move, in meters, before isValidToSendPosition allows a new send. The check is
     * strictly greater, so a move of exactly 150 m is not enough.
     */
    private static final int MIN_DISTANCE_TO_SEND = 150; // in meters

    public static void changeMapToNormal(GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public static void changeMapToSatellite(GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }


    //Metros visibles en el mapa
    public static double calculateDistanceToMapRegion(LatLng position,GoogleMap googleMap) {
        // Measures from the given position to the far-left corner of the visible region; when the
        // position is the camera centre, this is half the screen's diagonal on the ground. A
        // result that is not positive is returned as 0.
        VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
        double capReturn = 0;
        float[] distance = new float[1];

        Location.distanceBetween( position.latitude, position.longitude,
                vr.farLeft.latitude, vr.farLeft.longitude,
                distance);

        if (distance[0] > 0) {
            capReturn = distance[0];
        }

        return capReturn;
    }


    /**
     * Returns the distance in meters between the two points, as filled in by
     * Location.distanceBetween.
     */
    public static float calculateDistance(LatLng latPositionSent, LatLng positionDB) {
        float[] distance = new float[1];

        Location.distanceBetween( latPositionSent.latitude, latPositionSent.longitude,
                positionDB.latitude, positionDB.longitude,
                distance);
        return distance[0];
    }


    //Detects small zoom on the map
    public static boolean isSlowZoomMovement(CameraPosition cameraPosition, double timeDifference, double firstZoom) {
        // True when the zoom differs from the zoom at the start and timeDifference exceeds 1000.
        // isSlowDisplacement is the same test with equal zoom, so for the same inputs at most one
        // of the two is true.
        return (cameraPosition.zoom != firstZoom && timeDifference > 1000);
    }


    //Detects small movements on the map
    public static boolean isSlowDisplacement(CameraPosition cameraPosition, double timeDifference, double firstZoom) {
        return (cameraPosition.zoom == firstZoom && timeDifference > 1000);
    }


    /**
     * Refreshes once the camera centre has moved farther from the last refresh point than the
     * current centre-to-corner distance. For example, a 900 m move with the corner 800 m away
     * returns true; with the corner 1000 m away it returns false.
     */
    public static boolean haveToRefreshDueToDisplacement(CameraPosition cameraPosition, GoogleMap googleMap, LatLng lastRefreshDataCameraPosition) {
        float distanceToOldCameraMeters = calculateDistance(cameraPosition.target, lastRefreshDataCameraPosition);
        double distanceToVisibleRegion = calculateDistanceToMapRegion(cameraPosition.target, googleMap);
        return distanceToOldCameraMeters > distanceToVisibleRegion;
    }


    /**
     * Writes the marker-to-position distance into the TextView, or leaves the text unchanged when
     * latitude is 0. The unit is chosen from the raw distance before rounding: 1499 m shows 1 km,
     * 2600 m shows 3 km, and 999.6 m stays in the meter branch and shows 1000 meters.
     */
    public static void calculateDistanceToMarker(
            TextView distanceTextView, Marker marker, double latitude, double longitude, Context context)
    {
        float[] distance = new float[1];
        if (latitude != 0) {
            Location.distanceBetween(marker.getPosition().latitude, marker.getPosition().longitude,
                    latitude, longitude, distance);

            int distanceToUserInt = 0;
            if (distance[0] >= 1000) {
                // show distance in kilometers
                distanceToUserInt = Math.round((distance[0]/1000));
                distanceTextView.setText(distanceToUserInt + " " + context.getString(R.string.kilometers));
            } else {
                // show distance in meters
                distanceToUserInt = Math.round(distance[0]);
                distanceTextView.setText(distanceToUserInt + " " + context.getString(R.string.meters));
            }
        }
    }



    /**
     * Uses the same formatting as calculateDistanceToMarker but returns the text. The result is an
     * empty string when latitude is 0.
     */
    public static String calculateDistanceToPoint(
            double latitudePoint, double longitudePoint, double latitude, double longitude, Context context)
    {
        String distanceToUserText = "";
        float[] distance = new float[1];
        if (latitude != 0) {
            Location.distanceBetween(
                    latitudePoint, longitudePoint,
                    latitude, longitude, distance);


            if (distance[0] >= 1000) {
                // show distance in kilometers
                int distanceToUserInt = Math.round((distance[0]/1000));
                distanceToUserText = distanceToUserInt + " " + context.getString(R.string.kilometers);
            } else {
                // show distance in meters
                int distanceToUserInt = Math.round(distance[0]);
                distanceToUserText = distanceToUserInt + " " + context.getString(R.string.meters);
            }
        }

        return distanceToUserText;
    }

    /**
     * Uses friendsPositionList when the nickname is a friend in the local database, and
     * visibleUsersList otherwise, then measures to the first entry with that nickname. Returns an
     * empty string when the phone's latitude is 0, the chosen list is null, or no entry matches.
     */
    public static String calculateDistanceToUser(
            String nickname, Context context, double latitudeSmartphone, double longitudeSmartphone, DeviceLocation [] friendsPositionList, DeviceLocation [] visibleUsersList)
    {


        String distanceToUserText = "";

        float[] distance = null;
        boolean finded = false;
        if (latitudeSmartphone != 0) {

            distance = new float[1];
            DBSqlite dbBD = new DBSqlite(context);

            DeviceLocation [] list = null;
            if (dbBD.getFriendByNickname(nickname) != null) {
                list = friendsPositionList;
            } else {
                list = visibleUsersList;
            }

            if (list != null) {
                for (DeviceLocation ud : list) {
                    if (ud.getNickname().equals(nickname)) {
                        Location.distanceBetween(
                                ud.getLatitude(), ud.getLongitude(),
                                latitudeSmartphone, longitudeSmartphone, distance);
                        finded = true;
                        break;
                    }
                }

                if (distance != null && finded) {
                    if (distance[0] >= 1000) {
                        // show distance in kilometers
                        int distanceToUserInt = Math.round((distance[0] / 1000));
                        distanceToUserText = distanceToUserInt + " " + context.getString(R.string.kilometers);
                    } else {
                        // show distance in meters
                        int distanceToUserInt = Math.round(distance[0]);
                        distanceToUserText = distanceToUserInt + " " + context.getString(R.string.meters);
                    }
                }
            }
        }

        return distanceToUserText;
    }


    /**
     * Zoom 17 is used only when animating with the alarm open; otherwise zoom 15, either animated
     * or moved at once. After the move the button gets its centred icon. Java passes the flag by
     * value, so setting it here changes only the icon choice, not the caller's variable. Any
     * exception from the map is ignored and leaves the button unchanged.
     */
    public static void setCameraToPosition(
            double latitudePet, double longitudePet, boolean animateCamera, boolean alarmIsOpen,
            GoogleMap googleMap, ImageButton goToDeviceLocationButton, boolean deviceCenteredOnScreen)
    {
        CameraUpdate cu;

        LatLng latLng = new LatLng(latitudePet, longitudePet);


        try {

            if (animateCamera && alarmIsOpen) {
                cu = CameraUpdateFactory.newLatLngZoom(latLng, 17);
                googleMap.animateCamera(cu);
            } else if (animateCamera){
                cu = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                googleMap.animateCamera(cu);
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }
            deviceCenteredOnScreen = true;
            setLocationButton(goToDeviceLocationButton, deviceCenteredOnScreen);

        } catch (Exception e){}
    }

    /**
     * A null button is ignored. True selects the blue icon, false the black one.
     */
    private static void setLocationButton(ImageButton goToDeviceLocationButton, boolean deviceCenteredOnScreen) {
        if (goToDeviceLocationButton !=null) {
            if (deviceCenteredOnScreen) {
                goToDeviceLocationButton.setImageResource(R.drawable.ic_my_location_blue_24dp);
            } else {
                goToDeviceLocationButton.setImageResource(R.drawable.ic_my_location_black_24dp);
            }
        }
    }

    /**
     * Checks each zone from the local database in turn and reports to the server through
     * WipetAlarm: 0 for each zone the phone is outside, 1 for the first zone it is inside, then
     * returns true at once. If latitude or longitude is 0, no zone is checked, nothing is sent,
     * and the result is false. Example: with radius 200, a distance of 150 sends 1 and returns
     * true; a distance of 250 sends 0 and moves on.
     */
    public static boolean isInShadowZone(
            Context context, double latitudeSmartphone, double longitudeSmartphone, String userId)
    {
        DBSqlite dbBD = new DBSqlite(context);
        boolean isInShadowZone = false;


        for (ShadowZone sz : dbBD.getShadowZones()) {
            double latitudeShadowZone = sz.getLatitude();
            double longitudeShadowZone = sz.getLongitude();
            double radiusShadowZone = sz.getRadius();

            //Only check when the smartphone position is known
            if (latitudeSmartphone != 0 && longitudeSmartphone != 0) {

                float[] distance = new float[1];
                Location.distanceBetween(latitudeSmartphone, longitudeSmartphone,
                        latitudeShadowZone, longitudeShadowZone, distance);
                // A distance equal to the radius counts as inside.
                if (distance[0] > radiusShadowZone ) {
                    //Enviar al servidor que no isInShadowZone
                    WipetAlarm wipetAlarm = new WipetAlarm();
                    wipetAlarm.setIdAppUser(userId);
                    wipetAlarm.setShadowZoneServer(context,0);
                } else {
                    //Enviar al servidor que isInShadowZone
                    WipetAlarm wipetAlarm = new WipetAlarm();
                    wipetAlarm.setIdAppUser(userId);
                    wipetAlarm.setShadowZoneServer(context,1);
                    isInShadowZone = true;
                }
            }

            if (isInShadowZone) {
                 return true;
            }
        }

        return false;
    }


    /**
     * Returns whether the position was sent: not without a pet, inside a shadow zone or at 0, 0.
     */
    public static boolean sendSmartphonePosition(Context context, double latitudeSmartphone, double longitudeSmartphone) {

        Preferences preferences = new Preferences(context);
        String userId = preferences.getUserId();

        //Se enviará la petId propia, solo si tiene mascota
        String petId = "0";
        // petId stays "0" without a pet, which later skips every send.
        if (Utilities.hasPet(context)) {

            DBSqlite dbBD = new DBSqlite(context);
            petId = dbBD.getPet().getId();
        }

        // This runs before any branch, so its server updates happen even when the user has no pet
        // or shadow zones are off.
        boolean isInShadowZone = MapUtilities.isInShadowZone(context, latitudeSmartphone, longitudeSmartphone, userId);


        //Sending Smartphone position to the server
        if (!petId.equals("0")) {
            DeviceLocation deviceLocation;
            if (preferences.shadowZoneOn() && !isInShadowZone) {
                Calendar cal = Calendar.getInstance();
                // The timestamp is the device clock at send time, not a time taken from the
                // location fix.
                Date gpsTimestamp = cal.getTime();

                if (latitudeSmartphone != 0 && longitudeSmartphone != 0) {
                    // DeviceLocation receives the coordinates narrowed to float.
                    deviceLocation = new DeviceLocation(
                            petId, (float) latitudeSmartphone, (float) longitudeSmartphone, gpsTimestamp, preferences.getUserId());
                    //Enviar la posicion al servidor, si las zonas de sombra están activadas y no isInShadowZone

                    deviceLocation.sendToServer(context);
                    return true;
                }

            } else if (!preferences.shadowZoneOn()){
                // With shadow zones off, the position is sent and the server is also told the
                // phone is outside a zone. This comes after any values isInShadowZone has already
                // sent.
                Calendar cal = Calendar.getInstance();
                Date gpsTimestamp = cal.getTime();

                if (latitudeSmartphone != 0 && longitudeSmartphone != 0) {
                    deviceLocation = new DeviceLocation(
                            petId, (float) latitudeSmartphone, (float) longitudeSmartphone, gpsTimestamp, preferences.getUserId());
                    //Enviar la posicion al servidor, si las zonas de sombra no están activadas
                    deviceLocation.sendToServer(context);

                    WipetAlarm wipetAlarm = new WipetAlarm();
                    wipetAlarm.setIdAppUser(userId);
                    wipetAlarm.setShadowZoneServer(context, 0);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Compares the new point with the last latitude and longitude stored in Preferences. For
     * example, a point 200 m away returns true; one 150 m away or closer returns false.
     */
    public static boolean isValidToSendPosition(double latitude, double longitude, Preferences preferences) {
        LatLng latPositionSent = new LatLng(preferences.getLastLatitude(), preferences.getLastLongitude());
        LatLng positionToSend = new LatLng(latitude, longitude);
        float distance = calculateDistance(latPositionSent, positionToSend);
        return distance > MIN_DISTANCE_TO_SEND;
    }

}
