/*
 * An activity for creating or editing one shadow zone, which is a titled circle (a centre
 * latitude/longitude and a radius in metres) drawn on a map. onCreate builds the toolbar, the
 * location client and the map, then wires the fields and buttons, then loads any ShadowZone passed
 * in the launching intent, whose values replace the centre and radius first read from Preferences.
 * A map tap moves the centre, and typing in the radius field redraws the circle. Save validates
 * the input, inserts or updates the row through DBSqlite, calls
 * IntentsUtilities.sendRefreshShadowZones and finishes. The location client connects in onStart
 * and, once connected, moves the camera to the device's last known position.
 */
package com.gallatro.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.gallatro.database.ShadowZone;
import com.gallatro.location.LocationUtils;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.IntentsUtilities;
import com.gallatro.wipet.R;

/**
 * Vista que permite realizar la configuración de una ShadowZone.
 */

public class ShadowZoneConfiguration extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Map taken from mMapView in initializeMap; drawing, clearing and map-type changes all go
     * through it.
     */
    private GoogleMap googleMap;

    private MapView mMapView;
    /**
     * Location client built in onCreate, connected in onStart and disconnected in onStop; this
     * activity receives its callbacks.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Static, so one request object is shared by every instance of this activity;
     * createLocationRequest replaces it each time setUpMap runs.
     */
    private static LocationRequest mLocationRequest;

    /**
     * Used to read the stored centre and radius when the map is first set up.
     */
    private Preferences preferences;

    private NumberPicker numberPicker;

    /**
     * Centre and radius of the circle being edited. A latitude or longitude of exactly 0.0 counts
     * as nothing selected, both when drawing from Preferences and in the save check.
     */
    private double latitudeSelected;
    private double longitudeSelected;
    private double radiusSelected;

    /**
     * Extra key: newInstance writes the zone to edit under it, and setUpData reads it back.
     */
    private static final String SHADOW_ZONE = "com.gallatro.com.shadow_zone";


    //ELEMENTS
    private EditText titleEditText;
    private EditText radiusEditText;

    /**
     * Text placed in the radius field before any existing zone is loaded; setUpData overwrites it
     * in edit mode.
     */
    private static String DEFAULT_RADIUS = "25";

    /**
     * Zone being edited, or null in create mode; save uses it to choose update or insert, and
     * delete touches the database only when it is set.
     */
    private ShadowZone shadowZone;


    /**
     * The order matters: initializeMap must assign googleMap before setUpMap uses it, and
     * setUpListeners must find the EditTexts before setUpData writes into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shadow_zone_edit_view);


        setUpToolbar();

        preferences = new Preferences(this);

        setUpGoogleApi();
        initializeMap(savedInstanceState);

        // setUpMap and changeMapToNormal both use the map, so they run only once
        // initializeMap has set it. This also switches the satellite type set there back to
        // normal.
        if(googleMap != null) {
            setUpMap();
            changeMapToNormal();
        }

        //Inicializamos los listeners de los elementos de la vista.
        setUpListeners();

        //Set up de la información de la ShadowZone existente:
        setUpData();

    }

    /**
     * Starts this screen, passing the zone as a Serializable extra; with a null zone the screen
     * opens in create mode. Any exception from startActivity is caught and dropped, so the caller
     * is not told when the screen fails to open.
     */
    public static void newInstance(Context context, ShadowZone shadowZoneToEdit) {
        Intent intent = new Intent(context, ShadowZoneConfiguration.class);
        try {
            if(shadowZoneToEdit != null) {
                intent.putExtra(SHADOW_ZONE, shadowZoneToEdit);
            }
            context.startActivity(intent);

        } catch (Exception e) {

        }
    }


    /**
     * onOptionsItemSelected handles the two map-type items from this menu and passes every other
     * item to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.friends_pet_map_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two map-type items, marking them as handled.
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_show_map_normal:
                changeMapToNormal();
                break;
            case R.id.action_show_map_satellite:
                changeMapToSatellite();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }


    /**
     * Runs after the connect call in onStart succeeds.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        setCameraLastPositionSmartphone();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Connecting is asynchronous; the result arrives later in onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
    }

    /**
     * Suspension and failure are ignored, so the camera simply stays where the map left it.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onStop() {
        // onStart reconnects the location client; the map view lives until onDestroy.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Of the MapView lifecycle calls, this activity forwards only onCreate, onResume and
        // onDestroy.
        mMapView.onDestroy();
        super.onDestroy();
    }


    public void changeMapToNormal() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public void changeMapToSatellite() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    /**
     * Builds a high-accuracy request using the intervals from LocationUtils and stores it in the
     * static field.
     */
    protected static void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(LocationUtils.FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * The back arrow finishes the screen without saving anything.
     */
    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.shadow_zone_edit_view_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setUpGoogleApi() {
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Finds the title and radius fields and attaches the radius watcher and the save and delete
     * handlers.
     */
    private void setUpListeners() {
        titleEditText = (EditText)findViewById(R.id.shadow_zone_edit_view_editText_title);
        radiusEditText = (EditText)findViewById(R.id.shadow_zone_edit_view_editText_radius);

        // Set before the TextWatcher is attached, so this default does not trigger a redraw.
        radiusEditText.setText(DEFAULT_RADIUS);

        radiusEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text leaves the previous circle in place. The parsed radius is only drawn,
                // not stored; save reads it again from the field. Before any tap the circle keeps
                // the centre loaded with the screen.
                if(s!=null && !s.toString().equals("")) {
                    String value = s.toString();
                    double radius;
                    try {
                        radius = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        // Incomplete input such as "." or "-"
                        return;
                    }
                    drawShadedArea(latitudeSelected, longitudeSelected, radius);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button saveButton = (Button) findViewById(R.id.shadow_zone_edit_view_button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    tryToSaveShadowZone();
            }
        });

        // In create mode this button only closes the screen; in edit mode it removes the stored
        // row first.
        Button deleteButton = (Button) findViewById(R.id.shadow_zone_edit_view_button_delete);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(shadowZone != null) {
                    DBSqlite db = new DBSqlite(getApplicationContext());
                    db.deleteShadowZone(shadowZone);

                    // Signals that the stored zone list changed.
                    IntentsUtilities.sendRefreshShadowZones(getApplicationContext());

                }
                finish();
            }
        });


    }

    /**
     * Runs only when the intent carries a zone. Setting the radius field fires the TextWatcher,
     * which draws the same circle a second time. The text is the double's string form, so a radius
     * of 25.0 shows as "25.0".
     */
    private void setUpData() {
        Intent i = getIntent();
        ShadowZone shadowZoneRecibida = (ShadowZone)i.getSerializableExtra(SHADOW_ZONE);
        if(shadowZoneRecibida != null) {
            shadowZone = shadowZoneRecibida;

            latitudeSelected = shadowZoneRecibida.getLatitude();
            longitudeSelected = shadowZoneRecibida.getLongitude();
            radiusSelected = shadowZoneRecibida.getRadius();

            titleEditText.setText(shadowZone.getTitle());
            drawShadedArea(shadowZone.getLatitude(), shadowZone.getLongitude(), shadowZone.getRadius());
            radiusEditText.setText(""+shadowZone.getRadius());


        }
    }

    /**
     * Both checks run even when the first fails, so the title error and the selection dialog can
     * both appear. The radius is re-read from the field at save time. Example: title "Home", a tap
     * at (40.4, -3.7) and radius "50" give new ShadowZone("Home", "", 40.4, -3.7, 50.0).
     */
    private void tryToSaveShadowZone() {
        titleEditText.setError(null);

        String titleIntroduced = titleEditText.getText().toString();
        boolean saveShadowZone = true;

        if (TextUtils.isEmpty(titleIntroduced)) {

            titleEditText.setError(getString(R.string.error_field_required));
            saveShadowZone = false;
        } else if(titleIntroduced.length() > 100) {
            titleEditText.setError(getString(R.string.error_shadow_zone_title_long));
            saveShadowZone = false;
        }

        // An unparsable radius field makes getRadiusSelected return 0, so that case is rejected
        // here as well.
        if(latitudeSelected == 0.0 || longitudeSelected == 0.0 || getRadiusSelected() == 0.0) {
            DialogUtilities.showMessage(getApplicationContext(), getString(R.string.app_name), getString(R.string.error_shadow_zone_no_selected));
            saveShadowZone = false;
        }

        if(saveShadowZone) {
            //Tenemos todos los datos, vamos a guardar la ShadowZone.
            ShadowZone shadowZoneToSave = new ShadowZone(titleIntroduced, "", latitudeSelected, longitudeSelected, getRadiusSelected());

            DBSqlite db = new DBSqlite(getApplicationContext());
            // Copying the existing id makes the update target the row being edited rather than
            // adding a second zone.
            if(shadowZone != null) {
                shadowZoneToSave.setId(shadowZone.getId());
                db.updateShadowZone(shadowZoneToSave);
            } else {
                db.addShadowZone(shadowZoneToSave);
            }

            IntentsUtilities.sendRefreshShadowZones(getApplicationContext());
            finish();

        }
    }

    /**
     * Turns on the map's my-location layer, then builds the location request.
     */
    private void setUpMap() {
        googleMap.setMyLocationEnabled(true);

        // Create a LocationRequest object
        createLocationRequest();

    }


    /**
     * Forwards onCreate with the saved state and calls onResume so the map draws at once, then
     * sets the satellite type, the tap handler and the touch handling for scrolling, and finally
     * draws any zone stored in Preferences.
     */
    private void initializeMap(Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.shadow_zone_edit_view_mapView_map);
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume(); // needed to get the map to display immediately

        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        googleMap = mMapView.getMap();
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                latitudeSelected = point.latitude;
                longitudeSelected = point.longitude;
                radiusSelected = getRadiusSelected();
                drawShadedArea(latitudeSelected, longitudeSelected, radiusSelected);

            }
        });




        // Touches on this transparent image decide whether the enclosing NestedScrollView may take
        // the gesture. On down and move it is told not to intercept, and returning false leaves
        // the event unconsumed by the image, so drags are not taken as page scrolls.
        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.shadow_zone_edit_view_nestedScrollView);
        ImageView transparentImageView = (ImageView) findViewById(R.id.shadow_zone_edit_view_image_transparent);

        transparentImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        // On up, interception is allowed again and the event is consumed.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }
            }

        });
        //Recuperar la posición guardada de Preferences
        getShadowZoneFromPreferences();

    }

    /**
     * The three values are assigned even when they are zero, so a screen opened with nothing
     * stored keeps 0.0 until the user taps the map or an edited zone is loaded.
     */
    private void getShadowZoneFromPreferences() {

        latitudeSelected = preferences.getShadowZoneLatitude();
        longitudeSelected = preferences.getShadowZoneLongitude();
        radiusSelected = preferences.getShadowZoneRadius();

        if(latitudeSelected != 0 && longitudeSelected != 0 && radiusSelected != 0) {
            drawShadedArea(latitudeSelected, longitudeSelected, radiusSelected);

        }

    }

    /**
     * getLastLocation can return null when no fix is known; the resulting exception is caught, and
     * the camera stays where it is.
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
            // Zoom level 19 gives a close view around the device position.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 19));
        } catch(Exception e) {
            //Throws an exception if the configuration change occurs before receiving the location
        }
    }

    /**
     * Clears every shape on the map first, so at most one circle is ever shown; CircleOptions
     * takes the radius in metres.
     */
    private void drawShadedArea(double latitude, double longitude, double radius) {

        if(googleMap != null)
            googleMap.clear();

        LatLng position = new LatLng(latitude, longitude);

        int strokeColor = Color.parseColor("#4D1E88E5"); //blue outline

        // Uses the same fill value as ShadowZonePicker.
        int shadeColor = 0X44000000;
        CircleOptions circleOptions = new CircleOptions()
                .center(position)   //set center
                .radius(radius)   //set radius in meters
                .fillColor(shadeColor)
                .strokeColor(strokeColor)
                .strokeWidth(8);
        googleMap.addCircle(circleOptions);

    }

    /**
     * Parses the radius field. On success it also stores the value in radiusSelected; on any
     * failure it returns 0 and leaves radiusSelected unchanged. Example: "12.5" returns 12.5, and
     * "" returns 0.
     */
    private double getRadiusSelected() {

        double radius = 0;

        String radiusString = radiusEditText.getText().toString();
        try {
            radius = Double.parseDouble(radiusString);
            radiusSelected = radius;

        } catch (Exception e) {

        }
        return radius;
    }
}
