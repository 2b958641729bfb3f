/*
 * Wires a search box to the map: sets its title, colour, voice input and menu, sends typed
 * searches to a server API and turns the returned friends, pet-friendly places and other users
 * into searchable entries whose click moves the map camera to them. A search shows a blocking
 * progress dialog, then invokes the API with the term and, when known, the user's location from
 * refreshUserLocation. The callback either reports no result, fills the entries through
 * setSearchBoxResults, or shows the mapped server error. searchStarted records that a search has
 * been submitted.
 */
package com.gallatro.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.DeviceLocation;
import com.gallatro.database.PetFriendly;
import com.gallatro.database.SearchRequest;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.IntentsUtilities;
import com.gallatro.utilities.MapUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;

public class MapSearch {

    //Classe Objects
    private SearchBox searchBox;
    /**
     * Must be an Activity: the constructor casts it to enable voice recognition.
     */
    private Context context;
    /**
     * Last position given to refreshUserLocation; both stay 0.0 until then, and searchRequest
     * attaches a location only when both are non-zero.
     */
    private double userLatitude;
    private double userLongitude;
    /**
     * Set to true when a search is submitted; nothing in this class sets it back.
     */
    public boolean searchStarted = false;

    public boolean isSearchStarted() {
        return searchStarted;
    }

    //---------------------------------------------------------------------------------------//
    //------------------------------------------- Constructors ------------------------------//
    //---------------------------------------------------------------------------------------//

    public MapSearch(final SearchBox searchBox, final Context context, final GoogleMap mMap) {
        // The map is used only later, when a result is clicked; the listeners below capture
        // searchBox, context and mMap.
        this.searchBox = searchBox;
        this.context = context;

        // Set search box properties
        searchBox.setLogoText(context.getString(R.string.search_title));
        searchBox.setLogoTextColor(ContextCompat.getColor(context, R.color.text_searchbox_title));
        // Set search box menu
        searchBox.enableVoiceRecognition((Activity) context);
        searchBox.setMenuListener(new SearchBox.MenuListener() {

            @Override
            public void onMenuClick() {
                //Open menu when click
                sendOpenMenuIntent();
            }
        });
        // Set search box result listener
        searchBox.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchOpened() {
            }

            @Override
            public void onSearchClosed() {
                //Clear searchbox on close
                searchBox.clearSearchable();
            }

            @Override
            public void onSearchTermChanged(String term) {

            }

            @Override
            public void onSearch(String searchTerm) {
                searchStarted = true;
                //Search on server
                String title = context.getString(R.string.search_map_title);
                String message = context.getString(R.string.waiting_dialog_description);
                // The dialog is indeterminate and not cancelable, so it stays up until the API
                // callback dismisses it.
                final ProgressDialog pd = ProgressDialog.show(context, title, message, true, false, null);
                searchRequest(searchTerm, pd);
            }

            // Moves the camera to the coordinates stored on the entry by setSearchBoxResults.
            @Override
            public void onResultClick(SearchResult result) {
                //Set camara to marker
                MapUtilities.setCameraToPosition(result.latitude, result.longitude, true, true, mMap, null, false);
            }

            @Override
            public void onSearchCleared() {
            }
        });
    }

    //---------------------------------------------------------------------------------------//
    //------------------------------------------- Public Methods ----------------------------//
    //---------------------------------------------------------------------------------------//

    public void setSearchBoxResults(DeviceLocation[] friendLocations, PetFriendly[] petFriendlies, DeviceLocation[] unknownUsersLocations, String tag) {
        //clear Search locations
        searchBox.clearSearchable();
        //Add friends
        if (friendLocations != null) {
            // Entries are cleared first so each call replaces the previous set, and any null array
            // is skipped. Friends get a green dot, pet-friendly places their own dot icon plus the
            // tag, and unknown users an orange dot, added in that order.
            for (int x = 0; x < friendLocations.length; x++) {
                SearchResult option = new SearchResult(friendLocations[x].getNickname(), context.getResources().getDrawable(R.drawable.ic_dot_green_36dp));
                option.setLocation(friendLocations[x].getLatitude(), friendLocations[x].getLongitude());
                //Add to the search box as a searchable
                searchBox.addSearchable(option);
            }
        }
        //Add Pet Friendly
        if (petFriendlies != null) {
            for (int x = 0; x < petFriendlies.length; x++) {
                SearchResult option = new SearchResult(petFriendlies[x].getTitle(), context.getResources().getDrawable(petFriendlies[x].getDotIcon()));
                option.setLocation(petFriendlies[x].getLatitude(), petFriendlies[x].getLongitude());
                // Only pet-friendly entries are tagged; when called from searchRequest the tag is
                // the search term.
                option.addTag(tag);
                searchBox.addSearchable(option);
            }
        }
        //Add unknown users
        if (unknownUsersLocations != null) {
            for (int x = 0; x < unknownUsersLocations.length; x++) {
                SearchResult option = new SearchResult(unknownUsersLocations[x].getNickname(), context.getResources().getDrawable(R.drawable.ic_dot_orange));
                option.setLocation(unknownUsersLocations[x].getLatitude(), unknownUsersLocations[x].getLongitude());
                //Add to the search box as a searchable
                searchBox.addSearchable(option);
            }
        }
    }

    //---------------------------------------------------------------------------------------//
    //-----------------------------------------Private Methods ---------------------------//
    //---------------------------------------------------------------------------------------//

    /**
     * Send intent for broadcast receiver to open menu
     */
    private void sendOpenMenuIntent() {
        // Entries are dropped before the menu-open request is sent through IntentsUtilities.
        searchBox.clearSearchable();
        IntentsUtilities.sendOpenMenuIntent(context);
    }

    /**
     * Make a search request to the server based on search term
     *
     * @param searchTerm Search term to pass to server as request
     */
    private void searchRequest(final String searchTerm, final ProgressDialog pd) {

        // The request carries the signed-in user's id and nickname from Home along with the term.
        SearchRequest searchRequest = new SearchRequest(Home.USER_ID, Home.USER_NICKNAME, searchTerm);
        // Example: before any refreshUserLocation call both values are 0.0, so no location is
        // attached; after refreshUserLocation(41.4, 2.2) it is.
        if (userLatitude != 0 && userLongitude != 0) {
            searchRequest.setUserLocation(userLatitude, userLongitude);
        }

        //Invoke Api
        Home.mClient.invokeApi("MapSearchV2", searchRequest, com.gallatro.database.SearchResult.class, new ApiOperationCallback<com.gallatro.database.SearchResult>() {

            // The reply is parsed into the database SearchResult type, not the search box's
            // SearchResult. The dialog is dismissed before anything else, so it closes on success
            // and failure alike; on success the box is toggled whether or not anything was found.
            @Override
            public void onCompleted(com.gallatro.database.SearchResult result, Exception e, ServiceFilterResponse serviceFilterResponse) {
                //Dismiss progress dialog
                pd.dismiss();
                // On error the server's message is shown and the box is not toggled.
                if (e == null) {
                    //Check result
                    if (noResult(result)) {
                        //Alert dialog
                        DialogUtilities.showMessage(context, context.getResources().getString(R.string.app_name), context.getString(R.string.search_no_result));
                    } else {
                        //Add markers
                        setSearchBoxResults(result.getFriendsLocations(), result.getPetFriendlies(), result.getUnknownUsersLocations(), searchTerm);
                    }
                    //Toggle the search box
                    searchBox.toggleSearch();
                } else {
                    // The exception message is mapped through ServerErrorCodes into text for the
                    // user, shown with an empty title.
                    DialogUtilities.showMessage(context, "", ServerErrorCodes.getError(e.getMessage(), context));
                }
            }
        });
    }

    /**
     * True when the reply is null or each of its three arrays is null or empty; e.g. no friends,
     * no users and two pet-friendly places gives false, so the two places are listed.
     */
    private boolean noResult(com.gallatro.database.SearchResult result) {
        return result == null || ((result.getFriendsLocations() == null || result.getFriendsLocations().length == 0) && (result.getPetFriendlies() == null || result.getPetFriendlies().length == 0) && (result.getUnknownUsersLocations() == null || result.getUnknownUsersLocations().length == 0));
    }

    /**
     * Only stores the coordinates; they take effect on the next searchRequest.
     */
    public void refreshUserLocation(double latitude, double longitude) {
        this.userLatitude = latitude;
        this.userLongitude = longitude;
    }
}
