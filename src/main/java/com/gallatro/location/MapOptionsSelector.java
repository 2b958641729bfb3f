/*
 * Screen where the user picks which pet-friendly place categories, which people groups and which
 * map style to show. onCreate loads each saved Preferences flag into a boolean field, binds the
 * check boxes and sets them from those fields; after that, every check box click goes through
 * onClick to a setter that updates both the field and its box. The pet-friendly and people boxes
 * each belong to a group with an all box that the setters keep in step: toggling the all box sets
 * every member, and changing a member rechecks whether the all box should be on. Only the done
 * button writes the fields back to Preferences and broadcasts a refresh.
 */
package com.gallatro.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.gallatro.settings.Preferences;
import com.gallatro.wipet.R;

/**
 * Registers itself as the click listener of every check box, so one onClick dispatches them all by
 * view id.
 */
public class MapOptionsSelector extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bound in initializeCheckBoxes; the setters call setChecked on these views, so no setter may
     * run before its group's boxes, including the group's all box, are bound.
     */
    private CheckBox checkPetFriendlyParks;
    private CheckBox checkPetFriendlyPipicans;
    private CheckBox checkPetFriendlyCv;
    private CheckBox checkPetFriendlyRestaurant;
    private CheckBox checkPetFriendlyHotel;
    private CheckBox checkPetFriendlyStore;
    private CheckBox checkPetFriendlyOther;
    private CheckBox checkPetFriendlyAll;

    private CheckBox checkPeopleFriends;
    private CheckBox checkPeopleUsers;
    private CheckBox checkPeopleAll;

    private CheckBox checkMapSatellite;

    private Preferences preferences;

    /**
     * Working copy of the options, loaded in initializePreferences and kept in step with the boxes
     * by the setters; storePreferences saves these fields, not the boxes' states.
     */
    private boolean isAllSelected;
    private boolean isParkSelected;
    private boolean isPipicansSelected;
    private boolean isCVsSelected;
    private boolean isRestaurantsSelected;
    private boolean isHotelsSelected;
    private boolean isStoresSelected;
    private boolean isOthersSelected;
    private boolean isAllPeopleSelected;
    private boolean isFriendsSelected;
    private boolean isUsersSelected;
    private boolean isMapSatelliteSelected;

    //---------------------------------------------------------------------------------------//
    //---------------------------------------------------------------------------------------//
    //------------------------------------- Public Methods ----------------------------------//
    //---------------------------------------------------------------------------------------//

    public static void newInstance(Context context) {
        // Starts the screen from the caller's context and returns nothing; the caller hears of
        // changes only through the refresh broadcast sent when done is pressed.
        Intent i = new Intent(context, MapOptionsSelector.class);
        context.startActivity(i);
    }

    //---------------------------------------------------------------------------------------//
    //--------------------------------- Full Override Methods -------------------------------//
    //---------------------------------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call here or in initializeCheckBoxes;
        // preferences are loaded before the boxes are bound because initializeCheckBoxes sets the
        // boxes from the loaded fields.
        setContentView(R.layout.map_options_selector_view);

        //Set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.map_options_selector_view_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitleTextColor(Color.WHITE);
        setTitle(getString(R.string.title_activity_map_options_selector));
        // The back arrow closes without calling storePreferences, so changes made on this screen
        // are dropped.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //Initialize Preferences
        initializePreferences();
        //Initialize CheckBoxs
        initializeCheckBoxes();
        //Initialize button done
        ImageButton fabButton = (ImageButton) findViewById(R.id.map_options_selector_view_imageButton_done);
        // Saving comes before the broadcast so the new values are already in Preferences when the
        // refresh is announced; finish then closes the screen.
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Store preferences
                storePreferences();
                //Refresh list
                sendRefreshPetFriendlyIntent();
                //Finish actvity
                finish();
            }
        });
    }

    //---------------------------------------------------------------------------------------//
    //--------------------------------- Initialize Variables --------------------------------//
    //---------------------------------------------------------------------------------------//

    private void initializePreferences() {
        // Kept for the life of the screen; storePreferences writes through this same instance.
        preferences = new Preferences(this);

        // Each field starts from its saved value; when the saved all flag is on,
        // initializeCheckBoxes overrides the saved per-category flags and turns every category on.
        isAllSelected = preferences.showAllPetFriendly();
        isParkSelected = preferences.showPetFriendlyParks();
        isPipicansSelected = preferences.showPetFriendlyPipicans();
        isCVsSelected = preferences.showPetFriendlyCVs();
        isRestaurantsSelected = preferences.showPetFriendlyRestaurants();
        isHotelsSelected = preferences.showPetFriendlyHotels();
        isStoresSelected = preferences.showPetFriendlyStores();
        isOthersSelected = preferences.showPetFriendlyOthers();
        isAllPeopleSelected = preferences.isShowAllUsersEnabled();
        isFriendsSelected = preferences.isShowFriendsEnabled();
        isUsersSelected = preferences.isShowUsersEnabled();
        isMapSatelliteSelected = preferences.showMapSatellite();
    }

    private void initializeCheckBoxes() {
        //Initialize Pet Friendly CheckBoxs
        checkPetFriendlyParks = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_pet_friendly_parks);
        checkPetFriendlyParks.setOnClickListener(this);
        checkPetFriendlyPipicans = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_pet_friendly_pipicans);
        checkPetFriendlyPipicans.setOnClickListener(this);
        checkPetFriendlyCv = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_pet_friendly_cv);
        checkPetFriendlyCv.setOnClickListener(this);
        checkPetFriendlyRestaurant = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_pet_friendly_restaurant);
        checkPetFriendlyRestaurant.setOnClickListener(this);
        checkPetFriendlyHotel = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_pet_friendly_hotel);
        checkPetFriendlyHotel.setOnClickListener(this);
        checkPetFriendlyStore = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_pet_friendly_store);
        checkPetFriendlyStore.setOnClickListener(this);
        checkPetFriendlyOther = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_pet_friendly_other);
        checkPetFriendlyOther.setOnClickListener(this);
        checkPetFriendlyAll = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_pet_friendly_all);
        checkPetFriendlyAll.setOnClickListener(this);

        // With the all flag saved on, every category box and the all box are checked. Otherwise
        // only categories saved as on are set, and those saved off keep the box's layout state.
        // Each call passes all=false, so the all box is recomputed after each one: parks alone on
        // gives an unchecked all box, while all seven saved on with the all flag off ends with the
        // all box checked and isAllSelected set true.
        if (isAllSelected) {
            setAllPetFriendlyChecks(true);
        }else {
            if (isParkSelected) {
                setPetFriendlyParksChecked(false, isParkSelected);
            }
            if (isPipicansSelected) {
                setPetFriendlyPipicansChecked(false, isPipicansSelected);
            }
            if (isCVsSelected) {
                setPetFriendlyCvsChecked(false, isCVsSelected);
            }
            if (isRestaurantsSelected) {
                setPetFriendlyRestaurantsChecked(false, isRestaurantsSelected);
            }
            if (isHotelsSelected) {
                setPetFriendlyHotelsChecked(false, isHotelsSelected);
            }
            if (isStoresSelected) {
                setPetFriendlyStoresChecked(false, isStoresSelected);
            }
            if (isOthersSelected) {
                setPetFriendlyOthersChecked(false, isOthersSelected);
            }
        }

        //Initialize People CheckBoxs
        checkPeopleFriends = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_people_friends);
        checkPeopleFriends.setOnClickListener(this);
        checkPeopleUsers = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_people_users);
        checkPeopleUsers.setOnClickListener(this);
        checkPeopleAll = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_people_all);
        checkPeopleAll.setOnClickListener(this);

        // Same scheme for people: the saved all flag wins; otherwise friends and users are applied
        // one at a time, and the people all box is recomputed after each.
        if (isAllPeopleSelected) {
            setAllPeopleChecks(true);
        } else {
            if (isFriendsSelected) {
                setPeopleFriendsChecked(false, isFriendsSelected);
            }
            if (isUsersSelected) {
                setPeopleUsersChecked(false, isUsersSelected);
            }
        }

        //Initialize map satellite CheckBox
        checkMapSatellite = (CheckBox) findViewById(R.id.map_options_selector_view_checkBox_map_satelite);
        checkMapSatellite.setOnClickListener(this);

        // The satellite box has no group, so it is only set when saved on.
        if (isMapSatelliteSelected) {
            setMapSatelliteChecked(isMapSatelliteSelected);
        }
    }

    //---------------------------------------------------------------------------------------//
    //-------------------------------- Interface Overriden Methods --------------------------//
    //---------------------------------------------------------------------------------------//

    @Override
    public void onClick(View view) {
        // Only check boxes register this listener, so the cast holds; isChecked is the box's state
        // after the click has toggled it.
        boolean isChecked = ((CheckBox) view).isChecked();

        // Member boxes pass all=false so their group's all box is recomputed, while each all box
        // pushes its new state to every member of its group.
        switch (view.getId()) {
            // Pet friendly check boxs
            case R.id.map_options_selector_view_checkBox_pet_friendly_all:
                setAllPetFriendlyChecks(isChecked);
                break;
            case R.id.map_options_selector_view_checkBox_pet_friendly_parks:
                setPetFriendlyParksChecked(false, isChecked);
                break;
            case R.id.map_options_selector_view_checkBox_pet_friendly_pipicans:
                setPetFriendlyPipicansChecked(false, isChecked);
                break;
            case R.id.map_options_selector_view_checkBox_pet_friendly_cv:
                setPetFriendlyCvsChecked(false, isChecked);
                break;
            case R.id.map_options_selector_view_checkBox_pet_friendly_restaurant:
                setPetFriendlyRestaurantsChecked(false, isChecked);
                break;
            case R.id.map_options_selector_view_checkBox_pet_friendly_hotel:
                setPetFriendlyHotelsChecked(false, isChecked);
                break;
            case R.id.map_options_selector_view_checkBox_pet_friendly_store:
                setPetFriendlyStoresChecked(false, isChecked);
                break;
            case R.id.map_options_selector_view_checkBox_pet_friendly_other:
                setPetFriendlyOthersChecked(false, isChecked);
                break;
            // People check boxs
            case R.id.map_options_selector_view_checkBox_people_all:
                setAllPeopleChecks(isChecked);
                break;
            case R.id.map_options_selector_view_checkBox_people_friends:
                setPeopleFriendsChecked(false, isChecked);
                break;
            case R.id.map_options_selector_view_checkBox_people_users:
                setPeopleUsersChecked(false, isChecked);
                break;
            // Map style
            case R.id.map_options_selector_view_checkBox_map_satelite:
                setMapSatelliteChecked(isChecked);
                break;
            //default case
            default:
                break;
        }
    }

    //---------------------------------------------------------------------------------------//
    //-------------------------------- PetFriendly Private Methods --------------------------//
    //---------------------------------------------------------------------------------------//

    private void setAllPetFriendlyChecks(boolean isChecked) {
        // Passing all=true makes every call set isAllSelected and the all box straight to
        // isChecked instead of recomputing, so the group ends with all members and the all box in
        // the same state; unchecking the all box thus clears all seven categories.
        setPetFriendlyParksChecked(true, isChecked);
        setPetFriendlyPipicansChecked(true, isChecked);
        setPetFriendlyCvsChecked(true, isChecked);
        setPetFriendlyRestaurantsChecked(true, isChecked);
        setPetFriendlyHotelsChecked(true, isChecked);
        setPetFriendlyStoresChecked(true, isChecked);
        setPetFriendlyOthersChecked(true, isChecked);
    }

    /**
     * Same as the pet-friendly group, for friends and users: both members and the people all box
     * end in the given state.
     */
    private void setAllPeopleChecks(boolean isChecked) {
        setPeopleFriendsChecked(true, isChecked);
        setPeopleUsersChecked(true, isChecked);
    }

    /**
     * Each member setter stores the field before adjusting the all box, because the recompute in
     * checkAllCheckBox reads the fields, not the boxes.
     */
    private void setPetFriendlyParksChecked(boolean all, boolean isChecked) {
        this.isParkSelected = isChecked;
        checkPetFriendlyParks.setChecked(isChecked);
        checkAllCheckBox(all, isChecked);
    }

    private void setPetFriendlyPipicansChecked(boolean all, boolean isChecked) {
        this.isPipicansSelected = isChecked;
        checkPetFriendlyPipicans.setChecked(isChecked);
        checkAllCheckBox(all, isChecked);
    }

    private void setPetFriendlyCvsChecked(boolean all, boolean isChecked) {
        this.isCVsSelected = isChecked;
        checkPetFriendlyCv.setChecked(isChecked);
        checkAllCheckBox(all, isChecked);
    }

    private void setPetFriendlyRestaurantsChecked(boolean all, boolean isChecked) {
        this.isRestaurantsSelected = isChecked;
        checkPetFriendlyRestaurant.setChecked(isChecked);
        checkAllCheckBox(all, isChecked);
    }

    private void setPetFriendlyHotelsChecked(boolean all, boolean isChecked) {
        this.isHotelsSelected = isChecked;
        checkPetFriendlyHotel.setChecked(isChecked);
        checkAllCheckBox(all, isChecked);
    }

    private void setPetFriendlyStoresChecked(boolean all, boolean isChecked) {
        this.isStoresSelected = isChecked;
        checkPetFriendlyStore.setChecked(isChecked);
        checkAllCheckBox(all, isChecked);
    }

    private void setPetFriendlyOthersChecked(boolean all, boolean isChecked) {
        this.isOthersSelected = isChecked;
        checkPetFriendlyOther.setChecked(isChecked);
        checkAllCheckBox(all, isChecked);
    }

    //-------------------------------------------------------------------------------------------//
    //-------------------------------- Peoples Private Methods -----------------------------------//
    //-------------------------------------------------------------------------------------------//

    private void setPeopleFriendsChecked(boolean all, boolean isChecked) {
        // Stores the friends flag first so that allPeopleChecksAreSelected sees the new value
        // during the recompute.
        this.isFriendsSelected = isChecked;
        checkPeopleFriends.setChecked(isChecked);
        checkAllPeopleCheckBox(all, isChecked);
    }

    private void setPeopleUsersChecked(boolean all, boolean isChecked) {
        this.isUsersSelected = isChecked;
        checkPeopleUsers.setChecked(isChecked);
        checkAllPeopleCheckBox(all, isChecked);
    }

    //-------------------------------------------------------------------------------------------//
    //-------------------------------- All CheckBox's Private Methods ---------------------------//
    //-------------------------------------------------------------------------------------------//

    private void checkAllCheckBox(boolean all, boolean isChecked) {
        // With all=true the all box and isAllSelected are forced to isChecked. With all=false they
        // are recomputed through checkAllCheckBoxToCheck, which calls back here with all=true, so
        // the recursion stops after one level.
        if (all) {
            this.isAllSelected = isChecked;
            checkPetFriendlyAll.setChecked(isChecked);
        }else {
            checkAllCheckBoxToCheck();
        }
    }

    /**
     * Same rule as checkAllCheckBox for the people group: forced with all=true, otherwise
     * recomputed through one call back with all=true.
     */
    private void checkAllPeopleCheckBox(boolean all, boolean isChecked) {
        if (all) {
            this.isAllPeopleSelected = isChecked;
            checkPeopleAll.setChecked(isChecked);
        }else {
            checkAllPeopleCheckBoxToCheck();
        }
    }

    //-------------------------------------------------------------------------------------------//
    //--------------------------------------Map Style Private Methods----------------------------//
    //-------------------------------------------------------------------------------------------//

    private void setMapSatelliteChecked(boolean isChecked) {
        // Has no group, so it only records the state and sets the box.
        this.isMapSatelliteSelected = isChecked;
        checkMapSatellite.setChecked(isChecked);

    }

    /**
     * Writes all twelve fields, the all flags included, so initializePreferences can restore the
     * same screen state next time; the done button is the only caller.
     */
    private void storePreferences() {
        preferences.setshowAllPetFriendly(isAllSelected);
        preferences.setshowPetFriendlyParks(isParkSelected);
        preferences.setshowPetFriendlyPipicans(isPipicansSelected);
        preferences.setshowPetFriendlyCVs(isCVsSelected);
        preferences.setshowPetFriendlyRestaurants(isRestaurantsSelected);
        preferences.setshowPetFriendlyHotels(isHotelsSelected);
        preferences.setshowPetFriendlyStores(isStoresSelected);
        preferences.setshowPetFriendlyOthers(isOthersSelected);
        preferences.setShowAllUsers(isAllPeopleSelected);
        preferences.setShowFriends(isFriendsSelected);
        preferences.setShowUsers(isUsersSelected);
        preferences.setshowMapSatellite(isMapSatelliteSelected);
    }

    //-------------------------------------------------------------------------------------------//
    //--------------------------------------Updaters Private Methods-----------------------------//
    //-------------------------------------------------------------------------------------------//

    private void checkAllCheckBoxToCheck() {
        // Example: parks through stores on and others off gives false, so the all box is unchecked
        // and isAllSelected set false; turning others on then checks it and sets it true.
        if (allPetFriendlyChecksAreSelected()) {
            checkAllCheckBox(true, true);
        }else {
            checkAllCheckBox(true, false);
        }
    }

    private void checkAllPeopleCheckBoxToCheck() {
        if (allPeopleChecksAreSelected()) {
            checkAllPeopleCheckBox(true, true);
        } else {
            checkAllPeopleCheckBox(true, false);
        }
    }

    /**
     * True only when all seven category flags are on; isAllSelected itself is not part of the
     * test.
     */
    private boolean allPetFriendlyChecksAreSelected() {
        return isParkSelected && isPipicansSelected && isCVsSelected && isRestaurantsSelected && isHotelsSelected
                && isStoresSelected && isOthersSelected;
    }

    private boolean allPeopleChecksAreSelected() {
        return isFriendsSelected && isUsersSelected;
    }

    private void sendRefreshPetFriendlyIntent() {
        // The broadcast carries only its action string and no extras.
        Intent intent = new Intent("refreshPetFriendly");
        // Wraps the intent with a fixed request code and no flags; send then delivers it as a
        // broadcast.
        PendingIntent pi = PendingIntent.getBroadcast(this, 182227109, intent, 0);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            // If the pending intent was cancelled, the failure is only logged; the done handler
            // still finishes, with preferences already saved.
            e.printStackTrace();
            Log.i(getString(R.string.error), getString(R.string.error_sending_intent));
        }
    }
}
