/*
 * Lets a professional set where their place is by tapping a map, then saves it to the server and
 * the local database. onCreate reads the stored place record, draws its marker if it has
 * coordinates, and hooks map taps to drawPetFriendlyIcon, which moves the marker and writes the
 * new coordinates into the in-memory record. The Google API client connects in onStart and
 * disconnects in onStop; once connected, the camera jumps to the phone's last known position and
 * location updates draw a separate phone marker. The save button sends only the coordinates, and
 * the local row is updated and the activity closed only after the server call succeeds.
 */
package com.gallatro.professional;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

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
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.PetFriendly;
import com.gallatro.location.LocationUtils;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

public class ProfessionalLocationInfo extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Drawable id for the place marker; like markerPetImage, it must be set by
     * loadMultimediaResources before any marker is drawn.
     */
    private int markerPetFriendlyImage;
    /**
     * The phone's position marker, kept apart so drawPetFriendlyIcon can redraw it after clearing
     * the map; null until the first location fix.
     */
    private Marker mPositionMarker;
    /**
     * Last point chosen, either from the stored record or from a map tap.
     */
    private LatLng pointSelected;
    private GoogleApiClient mGoogleApiClient;
    private NumberPicker numberPicker;
    /**
     * Loaded from SQLite in getLocationPointStored; map taps overwrite its coordinates and the
     * save button sends it.
     */
    private PetFriendly petFriendly;
    private int markerPetImage;
    private MapView mMapView;

    private GoogleMap googleMap;
    // Define an object that holds accuracy and frequency parameters
    private static LocationRequest mLocationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.professional_location_info_view);

        setUpToolbar();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Must come before initializeMap, which may draw the stored marker using these resource
        // ids.
        loadMultimediaResources();
        initializeSmartphoneLocation();
        // Assigns googleMap, so it has to run before the click listener is attached on the next
        // line.
        initializeMap(savedInstanceState);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                pointSelected = point;
                drawPetFriendlyIcon(point);

            }
        });

        // changeMapToNormal overrides the satellite type set in initializeMap, so the screen opens
        // in normal view.
        if (googleMap != null) {
            setUpMap();
            changeMapToNormal();
        }

        setUpListeners();


    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.professional_location_info_view_toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void setUpListeners() {
        Button saveButton = (Button) findViewById(R.id.professional_location_info_view_button_save);
        final Activity info = this;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the activity itself as context, since the progress and error dialogs need
                // one.
                updateLocationProfessional(petFriendly, Home.mClient, info);
            }
        });

        Button cancelButton = (Button) findViewById(R.id.professional_location_info_view_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Cargar las imágenes que vamos a usar durante toda la app.
     */
    private void loadMultimediaResources() {
        // Los iconos de los items
        markerPetImage = R.drawable.ic_dot_blue_48dp;
        markerPetFriendlyImage = R.drawable.ic_dot_protect;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.friends_pet_map_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall through to the superclass, whose result is returned.
        boolean itemSelected = true;
        switch (item.getItemId()) {
            case R.id.action_show_map_normal:
                changeMapToNormal();
                break;
            case R.id.action_show_map_satellite:
                changeMapToSatellite();
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
                break;
        }

        return itemSelected;
    }

    public void changeMapToNormal() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public void changeMapToSatellite() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs after mGoogleApiClient.connect() in onStart succeeds; the last location can only be
        // read once connected.
        setCameraLastPositionSmartphone();
        startLocationUpdates();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Conectarse al cliente de google.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView does not follow the activity lifecycle by itself, so resume, pause and destroy
        // are forwarded to it here.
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

    private static void setUpMap() {
        createLocationRequest();
    }

    private void initializeMap(Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.professional_location_info_view_mapView_map);
        mMapView.onCreate(savedInstanceState);
        // Called right after onCreate so the map starts drawing at once; the activity's onResume
        // calls it again later.
        mMapView.onResume();

        // A failure here is only printed; the map is still requested below.
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        googleMap = mMapView.getMap();
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        getLocationPointStored();


    }

    private void getLocationPointStored() {
        DBSqlite db = new DBSqlite(getApplicationContext());
        petFriendly = db.getProfessionalPetFriendly();
        // Expects a stored professional record; a coordinate of 0 marks that no location has been
        // saved yet.
        LatLng latLng = new LatLng(petFriendly.getLatitude(), petFriendly.getLongitude());
        pointSelected = latLng;

        // Either coordinate at 0 skips drawing; for example latitude 41.4 with longitude 0 leaves
        // the map without a place marker and the record unchanged.
        if (pointSelected != null && pointSelected.latitude != 0d && pointSelected.longitude != 0d) {
            drawPetFriendlyIcon(pointSelected);
        }
    }

    /**
     * Dibuja el icono del lugar pet friendly en el punto seleccionado,
     * conservando el marcador del smartphone.
     */
    private void drawPetFriendlyIcon(LatLng pointSelected) {
        // googleMap.clear() removes every marker, including the phone marker and any earlier place
        // marker, so the phone marker is copied into options first and added back afterwards;
        // without the clear, each tap would leave another place marker behind.
        MarkerOptions markerSmartphoneBackup = null;

        // Eliminar el marker.
        if (mPositionMarker != null) {
            markerSmartphoneBackup = new MarkerOptions()
                    .position(mPositionMarker.getPosition()).title(mPositionMarker.getTitle());
            markerSmartphoneBackup.icon(BitmapDescriptorFactory
                    .fromResource(markerPetImage));
            // Quitar el marcador del mapa
            mPositionMarker.remove();
            mPositionMarker = null;
        }

        if (googleMap != null) {
            googleMap.clear();
        }

        if (markerSmartphoneBackup != null && mPositionMarker == null) {
            // A NullPointerException from a null googleMap is swallowed, so only the phone marker
            // is skipped here.
            try {
                mPositionMarker = googleMap
                        .addMarker(markerSmartphoneBackup);
            } catch (NullPointerException ex) {
            }
        }

        MarkerOptions markerPetFriendly = new MarkerOptions()
                .position(pointSelected);
        markerPetFriendly.icon(BitmapDescriptorFactory
                .fromResource(markerPetFriendlyImage));
        googleMap.addMarker(markerPetFriendly);

        // Changes only the in-memory record; nothing is stored until a save succeeds.
        petFriendly.setLatitude(pointSelected.latitude);
        petFriendly.setLongitude(pointSelected.longitude);
    }

    /**
     * Se inicializan las variables para el manejo de la localizacion del
     * smartphone
     */
    private void initializeSmartphoneLocation() {

        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 20 seconds, fastest 15 seconds
        mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(LocationUtils.FASTEST_INTERVAL);
    }

    /**
     * Establece la camara en la ultima ubicacion conocida del smartphone
     */
    private void setCameraLastPositionSmartphone() {

        // --------------------------------------------------------
        // ESTABLECER UBICACION ACTUAL DEL USUARIO EN EL MAPA -----
        // -----------------------------------------------------
        try {
            // getLastLocation can return null when no fix is known; the resulting exception is
            // caught and the camera stays where it was.
            Location mLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);

            setCameraToPosition(mLocation.getLatitude(),
                    mLocation.getLongitude());
        } catch (Exception e) {
        }

    }

    /**
     * Mueve la camara del google maps a la latitud y longitud enviadas.
     */
    private void setCameraToPosition(double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);

        try {
            // Zoom 19 gives a close, street-level view.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19));
        } catch (Exception e) {
        }

    }

    private void updateLocationProfessional(final PetFriendly petFriendlyData, final MobileServiceClient mClient, final Context context) {
        // With either coordinate at 0 nothing is sent and the activity just closes.
        if (petFriendlyData.getLatitude() != 0d && petFriendlyData.getLongitude() != 0d) {
            // A fresh record holding only id, user id, API key and coordinates, so the server
            // update carries the location alone.
            final PetFriendly petFriendlyUpdateData = new PetFriendly(petFriendlyData.getId(), Home.USER_ID, petFriendlyData.getApiKey());
            petFriendlyUpdateData.setLatitude(petFriendlyData.getLatitude());
            petFriendlyUpdateData.setLongitude(petFriendlyData.getLongitude());

            // Tipo de la clase
            Class classOfT = PetFriendly.class;

            // Mostrar el dialogo.
            final ProgressDialog pd = ProgressDialog.show(context,
                    context.getString(R.string.waiting_dialog_title),
                    context.getString(R.string.waiting_dialog_description), true,
                    false);

            // The progress dialog cannot be cancelled by the user and is dismissed in the callback
            // whether the call fails or succeeds.
            mClient.invokeApi("UpdateProfessionalPetFriendly", petFriendlyUpdateData, classOfT, new ApiOperationCallback<PetFriendly>() {
                @Override
                public void onCompleted(final PetFriendly result, Exception exception, ServiceFilterResponse response) {
                    pd.dismiss();
                    // On failure the activity stays open with the chosen point, so the user can
                    // press save again.
                    if (exception != null) {
                        DialogUtilities.showMessage(context, context.getString(R.string.error), context.getString(R.string.error));
                    } else {

                        // Writes the same coordinates that were sent, keeping the local row in
                        // line with the server before closing.
                        DBSqlite db = new DBSqlite(context);
                        LatLng latLng = new LatLng(petFriendlyUpdateData.getLatitude(), petFriendlyUpdateData.getLongitude());
                        db.updateProfessionalPetFriendly(petFriendlyUpdateData.getId(),
                                latLng);

                        finish();

                    }
                }
            });

        } else {
            finish();
        }
    }

    /**
     * Establece el local request.
     */
    protected static void createLocationRequest() {
        // Builds a new request on each call, with the same settings as
        // initializeSmartphoneLocation.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(LocationUtils.FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        // Registers this activity as the listener, so each fix reaches onLocationChanged; the
        // client must be connected, which is why onConnected calls it.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix removes the previous phone marker and adds a flat one at the new position, so
        // only one phone marker shows.
        if (location != null) {

            if (mPositionMarker != null) {
                mPositionMarker.remove();
            }

            if (googleMap != null) {
                mPositionMarker = googleMap
                        .addMarker(new MarkerOptions()
                                .flat(true)
                                .icon(BitmapDescriptorFactory
                                        .fromResource(markerPetImage))
                                .position(
                                        new LatLng(location.getLatitude(),
                                                location.getLongitude())));
            }
        }
    }

    /**
     * onStart reconnects the client when the activity returns, and onConnected then requests
     * location updates again.
     */
    @Override
    public void onStop() {
        // Disconnecting the client invalidates it.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onClick(View v) {

    }
}
