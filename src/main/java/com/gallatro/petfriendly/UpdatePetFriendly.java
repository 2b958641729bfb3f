/*
 * Lets the user edit a pet-friendly place: the form and a map marker are filled from intent
 * extras, a map tap moves the marker, and Save checks the form and sends it to the server's
 * "UpdatePetFriendly" API. latitudeSelected and longitudeSelected hold the chosen spot; they are
 * set at startup and on each tap, and read at save time. The Google API client connects in onStart
 * and disconnects in onStop. Once it connects, the camera moves to the device's last known
 * position and location updates draw a separate device marker. The activity forwards its lifecycle
 * calls to the MapView.
 */
package com.gallatro.petfriendly;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.PetFriendly;
import com.gallatro.location.LocationUtils;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.settings.Preferences;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

public class UpdatePetFriendly extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleApiClient mGoogleApiClient;
    /**
     * Static, so the request is shared by every instance of this activity.
     */
    private static LocationRequest mLocationRequest;
    private GoogleMap googleMap;
    private MapView mMapView;
    private Marker mPositionMarker;
    private Marker markerPetFriendly;
    /**
     * Drawable ids for the place marker and the device marker. loadMultimediaResources must set
     * them before the first drawPetFriendly or onLocationChanged call, because
     * BitmapDescriptorFactory.fromResource reads them.
     */
    private int markerPetFriendlyImage;
    private int markerPetImage;
    /**
     * A value of exactly 0 in either coordinate counts as "no position chosen" in
     * tryAddPetFriendly.
     */
    private double latitudeSelected;
    private double longitudeSelected;
    public PetFriendly petFriendly;
    private ProgressDialog pd;
    private ScrollView scrollView;
    private TextView petFriendlyName;
    private TextView petFriendlyDescription;
    private Spinner spinnerType;
    private Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_pet_friendly_view);
        Bundle extras = getIntent().getExtras();
        /* Verify if PetFriendly exist in the intent */
        petFriendly = new PetFriendly();
        // With no extras the place starts at (0.0, 0.0), so Save is rejected until the user taps
        // the map.
        if (extras == null) {
            petFriendly.setTitle("");
            petFriendly.setType(0);
            petFriendly.setDescription("");
            petFriendly.setLatitude(0.0);
            petFriendly.setLongitude(0.0);
        } else {
            petFriendly.setId(extras.getInt("id"));
            petFriendly.setTitle(extras.getString("title"));
            // Adds 1 to the stored type because spinner position 0 is a placeholder.
            // tryAddPetFriendly subtracts it again: a stored type of 2 shows as position 3 and is
            // sent as 2.
            petFriendly.setType(extras.getInt("pfType")+1);
            petFriendly.setDescription(extras.getString("description"));
            petFriendly.setLatitude(extras.getDouble("latitude"));
            petFriendly.setLongitude(extras.getDouble("longitude"));
        }

        preferences = new Preferences(this);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_update_petfriendly);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle(getString(R.string.title_activity_update_pet_friendly));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        scrollView = (ScrollView)findViewById(R.id.update_pet_friendly_view_scrollView);

        // Spinner Drop down elements
        spinnerType = (Spinner)findViewById(R.id.update_pet_friendly_view_spinner_type);
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(this,
                R.array.petfriendly_selector, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapterType);

        // Load the pet and pet friendly icons
        loadMultimediaResources();

        // Build api client for the location services
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Check Google Play services
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        //Inicializar parámetros de la localización
        initializeSmartphoneLocation();

        //Inicializar mapa
        initializeMap(savedInstanceState);
        // Each tap stores the point as the new selection and redraws the place marker there. The
        // device marker is kept.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                latitudeSelected = point.latitude;
                longitudeSelected = point.longitude;
                drawPetFriendly(point);
            }
        });

        // Preparar el mapa
        if (googleMap != null) {
            setUpMap();
            // Overrides the satellite type set inside initializeMap, so the map opens in normal
            // mode.
            changeMapToNormal();
        }

        petFriendlyName = (TextView)findViewById(R.id.update_pet_friendly_view_editText_title);
        petFriendlyDescription = (TextView)findViewById(R.id.update_pet_friendly_view_editText_description);
        final Button buttonSave = (Button)findViewById(R.id.update_pet_friendly_view_button_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tryAddPetFriendly();
            }
        });

        // Load default values into EditTexts
        petFriendlyName.setText(petFriendly.getTitle());
        spinnerType.setSelection(petFriendly.getType());
        petFriendlyDescription.setText(petFriendly.getDescription());

        // Load PetFriendly in the map
        LatLng point = new LatLng(petFriendly.getLatitude(), petFriendly.getLongitude());
        // Draws the stored place and seeds the selection with it, so saving without tapping keeps
        // the old position.
        drawPetFriendly(point);
        latitudeSelected = petFriendly.getLatitude();
        longitudeSelected = petFriendly.getLongitude();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.friends_pet_map_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = true;
        switch (item.getItemId()){
            case R.id.action_show_map_normal:
                changeMapToNormal();
                break;

            case R.id.action_show_map_satellite:
                changeMapToSatellite();
                break;

            default:
                val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    private void tryAddPetFriendly() {

        // Reset errors.
        petFriendlyName.setError(null);
        petFriendlyDescription.setError(null);

        // Store values at the time of the update attempt.
        String name = petFriendlyName.getText().toString();
        // A spinner position rather than a type value; see the offset handled below.
        int type = spinnerType.getSelectedItemPosition();
        String description = petFriendlyDescription.getText().toString();
        int id = petFriendly.getId();

        // Every check below runs even after one fails, so all invalid fields show their errors
        // together.
        boolean cancel = false;

        // Check for a valid PetFriendly name.
        if (TextUtils.isEmpty(name)) {
            petFriendlyName.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!Utilities.isValidName(name)) {
            petFriendlyName.setError(getString(R.string.error_invalid_petfriendly_name));
            cancel = true;
        } else if(name.length() >= 30) {
            petFriendlyName.setError(getString(R.string.error_invalid_petfriendly_name_lenght));
            cancel = true;
        }
        // Check for a valid type.
        if (type == 0) {
            ((TextView)spinnerType.getSelectedView()).setError("");
            cancel = true;
        } else {
            type--;
        }
        // Check for a valid description
        if (TextUtils.isEmpty(description)) {
            petFriendlyDescription.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if(description.length() > 140) {
            petFriendlyDescription.setError(getString(R.string.error_invalid_petfriendly_description_lenght));
            cancel = true;
        }
        // Check for a valid position
        if ((latitudeSelected == 0 || longitudeSelected == 0)) {
            String alert = getString(R.string.error);
            String description_alert = getString(R.string.error_add_petfriendly_location);
            mostrarMensaje(alert, description_alert);
            cancel = true;
        }

        // If there was an error, don't attempt the PetFriendly update.
        if (!cancel) {
            // The author sent is the current user's id from preferences, not the place's previous
            // author.
            String author = preferences.getUserId();
            storePetFriendlyInServer(id, name, type, description, author, latitudeSelected, longitudeSelected);
        }
    }

    private void storePetFriendlyInServer(int id, String name, int type, String description, String author, double latitude, double longitude){
        // A new local object is sent; the activity's petFriendly field is left unchanged.
        final PetFriendly petFriendly = new PetFriendly(id, name, type, description, author, latitude, longitude);

        // Create progress dialog
        String dialog_title = getString(R.string.add_petfriendly_dialog_title);
        String dialog_description = getString(R.string.add_petfriendly_dialog_description);
        // Indeterminate and not cancelable, so the user cannot send the form again while the call
        // is pending.
        pd = ProgressDialog.show(this, dialog_title, dialog_description, true, false, null);

        // Uses the client held statically by Home. The callback dismisses the dialog first, so it
        // closes on both outcomes. On failure the activity stays open with the form filled so the
        // user can retry.
        Home.mClient.invokeApi("UpdatePetFriendly", petFriendly, PetFriendly.class, new ApiOperationCallback<PetFriendly>() {
            @Override
            public void onCompleted(PetFriendly result, Exception exception, ServiceFilterResponse response) {
                pd.dismiss();
                if (exception != null) {
                    // Show the server's error
                    mostrarMensaje(getString(R.string.app_name), ServerErrorCodes.getError(exception.getMessage(),getApplicationContext()));
                } else {
                    // PetFriendly updated
                    mostrarMensaje(getString(R.string.ok), getString(R.string.petfriendly_updated));
                    finish();
                }
            }
        });
    }

    /**
     * GoogleMap.clear removes every marker. So the device marker's position and title are copied
     * first, the marker is removed, the map is cleared, and the copy is re-added before the place
     * marker. The result is one marker of each kind.
     */
    private void drawPetFriendly(LatLng point) {
        // Add a different icon to our PetFriendly location on the map display.
        MarkerOptions options_new_pet = null;
        if (mPositionMarker != null) {
            options_new_pet = new MarkerOptions()
                    .position(mPositionMarker.getPosition())
                    .title(mPositionMarker.getTitle());
            options_new_pet.icon(BitmapDescriptorFactory.fromResource(markerPetImage));

            mPositionMarker.remove();
            mPositionMarker = null;
        }
        if (googleMap != null) {
            googleMap.clear();
        }
        if (options_new_pet != null && mPositionMarker == null) {
            try {
                // Swallows the NullPointerException raised if googleMap is null, leaving
                // mPositionMarker null.
                mPositionMarker = googleMap.addMarker(options_new_pet);
            } catch (NullPointerException e) {
            }
        }
        MarkerOptions optionsPetFriendly = new MarkerOptions()
                .flat(true)
                .icon(BitmapDescriptorFactory.fromResource(markerPetFriendlyImage))
                .position(point);
        // The place marker is flat, so it lies on the map surface and turns with it.
        markerPetFriendly = googleMap.addMarker(optionsPetFriendly);
    }

    /** Called when the Activity becomes visible. */
    @Override
    public void onStart() {
        super.onStart();
        // Connecting is asynchronous; camera positioning and location updates wait for
        // onConnected.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the activity's lifecycle events forwarded to it; the same holds for
        // onPause and onDestroy below.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    public void changeMapToNormal() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public void changeMapToSatellite() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The camera is centred on the last known fix once, before updates begin. Later fixes only
        // move the device marker, not the camera.
        setCameraLastPositionSmartphone();
        //Set handle to register for location updates
        startLocationUpdates();
    }

    /**
     * Static because it only rebuilds the shared static location request.
     */
    private static void setUpMap() {
        createLocationRequest();
    }

    // Pet and PetFriendly resources
    private void loadMultimediaResources(){
        markerPetImage = R.drawable.ic_dot_blue_48dp;
        markerPetFriendlyImage = R.drawable.petfriendly;
    }

    private void initializeMap(Bundle savedInstanceState){
        mMapView = (MapView) findViewById(R.id.update_pet_friendly_view_map);
        mMapView.onCreate(savedInstanceState);
        // Called right after onCreate so the map renders at once; the activity's own onResume
        // calls it again.
        mMapView.onResume();
        try {
            // An initialization failure is only printed; execution goes on to getMap.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        googleMap = mMapView.getMap();
        // Type of map
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        // Transparent Image
        ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
        // An overlay image sits over the map inside the ScrollView. On down and move it stops the
        // ScrollView from taking the gesture, and returns false so the event still reaches the map
        // and the map can pan. On up it gives scrolling back and consumes the event.
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                boolean value = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keep the ScrollView from intercepting touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        value = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    default:
                        value = true;
                }
                return value;
            }
        });
    }

    /**
     * Builds the static request through LocationRequest.create(). createLocationRequest later
     * rebuilds it with the constructor and the same settings.
     */
    private void initializeSmartphoneLocation(){
        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 20 seconds
        mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL);
        // Set the fastest update interval to 15 seconds
        mLocationRequest.setFastestInterval(LocationUtils.FASTEST_INTERVAL);
    }

    private void setCameraLastPositionSmartphone() {
        try {
            // getLastLocation can return null when no fix is cached. In that case, or on any
            // exception, the camera stays where it was.
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                setCameraToPosition(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            }
        } catch (Exception e) {
        }
    }

    /* Set camera to latitude & longitude parameters */
    private void setCameraToPosition(double latitudeFinal, double longitudeFinal) {
        // Zoom 19 is a close, street-level view.
        LatLng ll = new LatLng(latitudeFinal, longitudeFinal);
        try {
            /* Move camera to the position */
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 19));
        } catch (Exception e) {
        }
    }

    /**
     * Connection suspension and failure are ignored. Without a connection no camera move or
     * location updates happen, and the map still works for choosing a place.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    protected static void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Interval between active location updates
        mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL);
        // Set the fastest update interval to 15 seconds
        mLocationRequest.setFastestInterval(LocationUtils.FASTEST_INTERVAL);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        // Needs a connected client, which is why it is called only from onConnected. Fixes arrive
        // at onLocationChanged through this activity.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the single device marker. The place marker and the selected
        // coordinates are not touched.
        if (location != null) {
            // Remove the previous marker if there was one
            if (mPositionMarker != null) {
                mPositionMarker.remove();
            }
            if (googleMap != null) {
                mPositionMarker = googleMap.addMarker(new MarkerOptions()
                        .flat(true) // Set the flag.
                        .icon(BitmapDescriptorFactory.fromResource(markerPetImage))
                        .position(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        }
    }

    /**
     * The title is used only as the log tag; the toast shows just the message.
     */
    private void mostrarMensaje(String titulo, String mensaje) {
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
        Log.d(titulo, mensaje);
    }

    /** Called when the Activity is no longer visible. */
    @Override
    public void onStop() {
        // Disconnecting the client invalidates it.
        mGoogleApiClient.disconnect();
        // Disconnecting here pairs with connect in onStart, so each start reconnects and reaches
        // onConnected again.
        super.onStop();
    }
}
