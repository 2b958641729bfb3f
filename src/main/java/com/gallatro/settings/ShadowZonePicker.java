/*
 * A settings DialogPreference for choosing one zone centre and radius on a map and storing them in
 * Preferences. When the dialog view binds, the map is set up and drawn from the saved values, a
 * location client connects to centre the camera on the device, and a NumberPicker limited to
 * 1..5000 sets the radius. Map taps move the centre and picker changes redraw the circle. The
 * three values are written back only when the dialog closes with the positive button. Closing
 * either way disconnects the client and destroys the map view.
 */
package com.gallatro.settings;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.gallatro.wipet.R;

/**
 * ShadowZone picker
 *
 */

public class ShadowZonePicker  extends DialogPreference implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    private GoogleApiClient mGoogleApiClient;
    /**
     * Static, so every picker instance shares one map reference; initializeMap sets it and
     * onDialogClosed clears it.
     */
    private static GoogleMap googleMap;
    private Preferences preferences;

    private NumberPicker numberPicker;
    private MapView mMapView;

    /**
     * Selection loaded from Preferences, changed by map taps and the picker, and saved only on OK.
     */
    private double latitudeSelected;
    private double longitudeSelected;
    private double radiusSelected;


    /**
     * Sets only the layout and buttons; anything that needs the dialog views waits for
     * onBindDialogView.
     */
    public ShadowZonePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferences = new Preferences(context);


        setDialogLayoutResource(R.layout.settings_shadow_zone_selector_view);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }


    /**
     * *
     * Utilizar un layout.
     *
     * @param view
     */

    @Override
    protected void onBindDialogView(View view) {

        //Obtener el mapa
        initializeMap(view);

        //Obtener el GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(view.getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        GooglePlayServicesUtil.isGooglePlayServicesAvailable(view.getContext());
        // The connection is asynchronous; onConnected moves the camera once it succeeds.
        mGoogleApiClient.connect();

        // initializeMap must already have run here, because the picker's starting value comes from
        // the radiusSelected it loaded.
        initializeNumberPicker(view);

        super.onBindDialogView(view);
    }

    private void initializeNumberPicker(View view) {

        numberPicker = (NumberPicker)view.findViewById(R.id.settings_shadow_zone_selector_view_radiusPicker);

        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(5000);
        numberPicker.setWrapSelectorWheel(false);
        // This must run after initializeMap, which loads radiusSelected from Preferences. The cast
        // drops decimals (25.7 becomes 25), and the picker clamps values outside 1..5000,
        // including a stored 0; radiusSelected then takes the value the picker shows.
        numberPicker.setValue((int)radiusSelected);
        radiusSelected = numberPicker.getValue();
        // Each change redraws at the new radius around the current centre; picking 120, for
        // example, draws a 120 m circle.
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){

                radiusSelected = newVal;
                drawShadedArea(latitudeSelected, longitudeSelected, radiusSelected);
            }

        });


    }

    private void initializeMap(View view) {
        mMapView = (MapView) view.findViewById(R.id.settings_shadow_zone_selector_view_map);
        // No saved state is passed, so the map starts fresh each time the dialog binds.
        mMapView.onCreate(null);

        mMapView.onResume(); // needed to get the map to display immediately

        try {
            MapsInitializer.initialize(view.getContext().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        googleMap = mMapView.getMap();
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        googleMap.setMyLocationEnabled(true);

        //Recuperar la posición guardada de Preferences
        getShadowZoneFromPreferences();

        // Unlike the configuration activity, a tap keeps the current radiusSelected and moves only
        // the centre.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                latitudeSelected = point.latitude;
                longitudeSelected = point.longitude;
                drawShadedArea(latitudeSelected, longitudeSelected, radiusSelected);
            }
        });
    }



    /**
     * A null last location throws inside the try and is ignored, leaving the camera unchanged.
     */
    private void setCameraLastPositionSmartphone() {
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            setCameraToPosition(latitude, longitude);
        } catch(Exception e) {

        }
    }

    private void setCameraToPosition(double latitude, double longitude) {
        LatLng position = new LatLng(latitude, longitude);
        try {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 19));
        } catch(Exception e) {
            //Throws an exception if the configuration change occurs before receiving the location
        }
    }

    private void drawShadedArea(double latitude, double longitude, double radius) {

        if(googleMap != null)
            googleMap.clear();

        LatLng position = new LatLng(latitude, longitude);

        // The alpha byte of this colour int is zero, so the outline is fully transparent.
        int strokeColor = 0x00000;

        int shadeColor = 0X44000000; //26% alpha black shade

        CircleOptions circleOptions = new CircleOptions()
                .center(position)   //set center
                .radius(radius)   //set radius in meters
                .fillColor(shadeColor)
                .strokeColor(strokeColor)
                .strokeWidth(8);
        googleMap.addCircle(circleOptions);

    }


    /**
     * Zero values are still assigned, so the picker then starts from 0, which it clamps to 1.
     */
    private void getShadowZoneFromPreferences() {

        latitudeSelected = preferences.getShadowZoneLatitude();
        longitudeSelected = preferences.getShadowZoneLongitude();
        radiusSelected = preferences.getShadowZoneRadius();

        if(latitudeSelected != 0 && longitudeSelected != 0 && radiusSelected != 0) {
            drawShadedArea(latitudeSelected, longitudeSelected, radiusSelected);

        }

    }

    ///////////////////////////////////////////////////////////////////
    //                      GOOGLE API                               //
    ///////////////////////////////////////////////////////////////////
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Runs after the connect call in onBindDialogView succeeds.
     */
    @Override
    public void onConnected(Bundle bundle) {

        setCameraLastPositionSmartphone();
    }


    /**
     * Invoked when a DialogPreference is closing
     *
     * @param positiveResult Whether the Positive button was clicked (true), or
     *                       the Negative button was clicked or the Dialog canceled (false).
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Values are stored in their string form, so 40.4 becomes "40.4" and a radius of 120
            // becomes "120.0".
            String latitudeString = "" + latitudeSelected;
            String longitudeString = "" + longitudeSelected;
            String radiusString = "" + radiusSelected;

            preferences.setShadowZoneLatitude(latitudeString);
            preferences.setShadowZoneLongitude(longitudeString);
            preferences.setShadowZoneRadius(radiusString);
        }


        // The remaining steps run for both OK and Cancel.
        googleMap.setMyLocationEnabled(false);
        mGoogleApiClient.disconnect();

        if(googleMap != null) {
            try {
                // The view is paused, resumed and destroyed in turn, and both references are
                // dropped; the next onBindDialogView builds them again. Exceptions from this
                // teardown are ignored.
                mMapView.onPause();
                mMapView.onResume();
                mMapView.onDestroy();
                mMapView = null;
                googleMap = null;
            } catch (Exception e) {

            }
        }

    }
}
