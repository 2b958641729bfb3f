/*
 * Wraps two Android SharedPreferences stores behind typed getters and setters: the app's default
 * preference file and a private file named by PREFS_NAME. Each key is used with only one of the
 * two stores, so a value must be read back through the same store and key it was written to.
 * Setters put their value through an editor created once in the constructor and call commit()
 * right away, so the write finishes before the setter returns. Numeric settings such as
 * coordinates, radii and the security distance are kept as strings and parsed again on every read.
 */
package com.gallatro.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gallatro.utilities.DateUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to safe preferences regarding app conditions and user settings.
 *
 */

public class Preferences {

    /**
     * Private file named by PREFS_NAME; holds login state, user profile fields, map visibility
     * flags, menu and privacy positions, version counters and the professional-account flags.
     */
    private SharedPreferences sharedPref;
    /**
     * App-wide default preference file; holds the security area, device id, search flag, shadow
     * zone, pet-friendly filters, satellite flag, last location and chat update time.
     */
    private SharedPreferences defaultSharedPref;
    /**
     * Editors are created once and reused by every setter; each setter commits its own puts, so no
     * edit is left pending between calls.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences.Editor defaultEditor;

    public static final String PREFS_NAME = "Preferences";
    public static final String DEVICE_ID = "deviceID";
    public static final String DEVICE_ID_DEFAULT = "2";
    public static final String SECURITY_AREA_ON = "securityAreaOn";
    public static final String SECURITY_AREA_DISTANCE = "securityAreaDistance";
    /**
     * Kept as a string because getMaxSecurityDistance reads it with getString and parses it; with
     * nothing stored the result is 25.
     */
    public static final String SECURITY_AREA_DEFAULT = "25";
    private static final String SEARCH_STARTED = "isSearchStarted";
    private static final String PET_VISIBILITY = "visibilityCheck";
    private static final String SHOW_PET = "myPetCheck";
    private static final String SHOW_ALL_USERS = "ShowAllUsersInMap";
    private static final String SHOW_USERS = "ShowUnknownUsersInMap";
    private static final String SHOW_FRIENDS = "isShowFriendsEnabled";
    private static final String LAST_OPTION_MENU = "lastPositionMenu";
    public static final String SHADOW_ZONE_ON = "shadowZoneOn";
    public static final String SHADOW_ZONE_CENTER_LATITUDE = "ShadowZoneCenterLatitude";
    public static final String SHADOW_ZONE_CENTER_LONGITUDE = "ShadowZoneCenterLongitude";
    public static final String SHADOW_ZONE_RADIUS = "ShadowZoneRadius";
    public static final String SHOW_POP_UP_VERSION = "LastShowPopUpNewsVersion";
    public static final String CHAT_MESSAGES_LAST_UPDATE = "chatMessagesLastUpdated";

    public static final String PROFESSIONAL_ACCOUNT_ENABLED = "isProfessionalAccountEnabled";
    public static final String PROFESSIONAL_ACCOUNT_FIRST_TIME = "isProfessionalAccountFistTime";

    /**
     * Binds both stores and their editors to the given context once; the settings screens build a
     * new instance wherever they need one.
     */
    public Preferences(Context context) {
        defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        defaultEditor = defaultSharedPref.edit();
        editor = sharedPref.edit();
    }

    public int getMaxSecurityDistance() {
        // The stored value must be a String holding a whole number; a value such as "25.5" makes
        // Integer.parseInt throw NumberFormatException, and a non-String value under this key
        // makes getString throw ClassCastException.
        String maxSecurityDistanceString = defaultSharedPref.getString(SECURITY_AREA_DISTANCE, SECURITY_AREA_DEFAULT);
        int maxSecurityDistance = Integer.parseInt(maxSecurityDistanceString);
        return maxSecurityDistance;
    }

    public boolean isSecurityAreaOn() {
        Boolean isSecurityAreaOn = defaultSharedPref.getBoolean(SECURITY_AREA_ON, false);
        return isSecurityAreaOn;
    }

    public boolean isPetVisibilityEnabled() {
        // Defaults to true, so pet visibility counts as enabled until setPetVisibility(false) has
        // been committed.
        return sharedPref.getBoolean(PET_VISIBILITY, true);
    }

    public String getDeviceId() {
        // Returns "2" when no device id is stored in the default file.
        String deviceId = defaultSharedPref.getString(DEVICE_ID, DEVICE_ID_DEFAULT);
        return deviceId;
    }

    public void setLastPositionMenu(int lastPosition) {
        editor.putInt(LAST_OPTION_MENU, lastPosition);
        editor.commit();
    }

    public int getLastPositionMenu() {
        return sharedPref.getInt(LAST_OPTION_MENU, 0);
    }

    public void setLogin() {
        // setLogin, setLogout and isLogged all use the literal "logged" key, so the three must
        // stay spelled the same.
        editor.putBoolean("logged", true);
        editor.commit();
    }

    public void setLogout() {
        editor.putBoolean("logged", false);
        editor.commit();
    }

    public boolean isLogged() {
        return sharedPref.getBoolean("logged", false);
    }

    public void setNoFirstTime() {
        // The "firstTime" flag only moves from its default true to false here; no method in this
        // class writes true back.
        editor.putBoolean("firstTime", false);
        editor.commit();
    }

    public boolean isFirstTime() {
        return sharedPref.getBoolean("firstTime", true);
    }

    /**
     * All five fields go into one commit, so they are persisted together; setUserMail later
     * overwrites only "userMail".
     */
    public void storeUserInPreferences(String userId, String mail, String nickname, String birthday, String gender) {
        editor.putString("userId", userId);
        editor.putString("userMail", mail);
        editor.putString("nickname", nickname);
        editor.putString("userBirthday", birthday);
        editor.putString("userGender", gender);
        editor.commit();
    }

    public void setUserMail(String mail) {
        editor.putString("userMail", mail);
        editor.commit();
    }

    public String getUserMail() {
        // The user field getters return an empty string when nothing is stored, for example before
        // storeUserInPreferences has run.
        return sharedPref.getString("userMail", "");
    }

    public String getUserId() {
        return sharedPref.getString("userId", "");
    }

    public String getUserNickname() {
        return sharedPref.getString("nickname", "");
    }

    public void setSearchStarted(boolean started) {
        // Unlike the map visibility flags, the search flag lives in the default file, so it is
        // read back only through isSearchStarted and its default is false.
        defaultEditor.putBoolean(SEARCH_STARTED, started);
        defaultEditor.commit();
    }

    public boolean isSearchStarted() {
        Boolean searchStarted = defaultSharedPref.getBoolean(SEARCH_STARTED, false);
        return searchStarted;
    }

    public void setPetVisibility(boolean visibility) {
        editor.putBoolean(PET_VISIBILITY, visibility);
        editor.commit();
    }

    public boolean isShowMyPetEnabled() {
        // The pet, all users, friends and users flags all default to true when unset.
        return sharedPref.getBoolean(SHOW_PET, true);
    }

    public boolean isShowAllUsersEnabled() {
        return sharedPref.getBoolean(SHOW_ALL_USERS, true);
    }

    public void setShowAllUsers(boolean visibility) {
        editor.putBoolean(SHOW_ALL_USERS, visibility);
        editor.commit();
    }

    public boolean isShowFriendsEnabled() {
        return sharedPref.getBoolean(SHOW_FRIENDS, true);
    }

    public void setShowFriends(boolean visibility) {
        editor.putBoolean(SHOW_FRIENDS, visibility);
        editor.commit();
    }

    public boolean isShowUsersEnabled() {
        return sharedPref.getBoolean(SHOW_USERS, true);
    }

    public void setShowUsers(boolean visibility) {
        editor.putBoolean(SHOW_USERS, visibility);
        editor.commit();
    }

    public void setShowPet(boolean visibility) {
        editor.putBoolean(SHOW_PET, visibility);
        editor.commit();
    }

    public int getMapPrivacy() {
        // Stored as an int position with default 0; PrivacySelection and PrivacySettingsHome use
        // it as an index into the privacy_selector array, so it must stay within that array's
        // range.
        return sharedPref.getInt("privacyPosition", 0);
    }

    public void setMapPrivacy(int selectedPosition) {
        editor.putInt("privacyPosition", selectedPosition);
        editor.commit();
    }

    public double getShadowZoneLatitude() {
        // Coordinates are saved as strings and parsed here; an unset value gives 0.0, and
        // setShadowZoneLatitude must get text that Double.parseDouble accepts, such as "41.38", or
        // this read throws NumberFormatException.
        String latitudeString = defaultSharedPref.getString(SHADOW_ZONE_CENTER_LATITUDE, "0");
        double shadowZoneLatitude = Double.parseDouble(latitudeString);
        return shadowZoneLatitude;
    }

    public void setShadowZoneLatitude(String latitude) {
        defaultEditor.putString(SHADOW_ZONE_CENTER_LATITUDE, latitude);
        defaultEditor.commit();
    }

    public double getShadowZoneLongitude() {
        // Same string-to-double scheme as the latitude; an unset value reads as 0.0.
        String longitudeString = defaultSharedPref.getString(SHADOW_ZONE_CENTER_LONGITUDE, "0");
        double shadowZoneLongitude = Double.parseDouble(longitudeString);
        return shadowZoneLongitude;
    }

    public void setShadowZoneLongitude(String longitude) {
        defaultEditor.putString(SHADOW_ZONE_CENTER_LONGITUDE, longitude);
        defaultEditor.commit();
    }

    public double getShadowZoneRadius() {
        // An unset radius reads as 0.0.
        String radiusString = defaultSharedPref.getString(SHADOW_ZONE_RADIUS, "0");
        double shadowZoneRadius = Double.parseDouble(radiusString);
        return shadowZoneRadius;
    }

    public void setShadowZoneRadius(String radius) {
        defaultEditor.putString(SHADOW_ZONE_RADIUS, radius);
        defaultEditor.commit();
    }

    public void setShadowZone(boolean enabled) {
        // The on/off switch is stored apart from the center and radius, so turning the zone off
        // keeps its last center and radius.
        defaultEditor.putBoolean(SHADOW_ZONE_ON, enabled);
        defaultEditor.commit();
    }

    public boolean shadowZoneOn() {
        Boolean shadowZoneOn = defaultSharedPref.getBoolean(SHADOW_ZONE_ON, false);
        return shadowZoneOn;
    }

    public int getUpdateVersion() {
        // UPDATE_FRIENDS_DATA is declared further down; as a static compile-time constant it
        // already holds "updateVersion" here, and an unset value reads as 0.
        return sharedPref.getInt(UPDATE_FRIENDS_DATA, 0);
    }

    public void setUpdateVersion(int updateVersion) {
        editor.putInt(UPDATE_FRIENDS_DATA, updateVersion);
        editor.commit();
    }

    private static final String UPDATE_FRIENDS_DATA = "updateVersion";
    private static final String CHECKBOX_PETFRIENDLY_ALL = "ChPfAll";
    private static final String CHECKBOX_PETFRIENDLY_PARKS = "ChPfParks";
    private static final String CHECKBOX_PETFRIENDLY_CVS = "ChPfCVs";
    private static final String CHECKBOX_PETFRIENDLY_PIPICANS = "ChPfPipicans";
    private static final String CHECKBOX_PETFRIENDLY_RESTAURANTS = "ChPfRestaurants";
    private static final String CHECKBOX_PETFRIENDLY_HOTELS = "ChPfHotels";
    private static final String CHECKBOX_PETFRIENDLY_STORES = "ChPfStores";
    private static final String CHECKBOX_PETFRIENDLY_OTHER = "ChPfOtros";
    private static final String CHECKBOX_MAP_SATELLITE = "ShowMapSatellite";

    /**
     * Each pet-friendly checkbox has its own setter and getter on the default file; every one of
     * them defaults to true when unset.
     */
    public void setshowAllPetFriendly(boolean enabled) {
        defaultEditor.putBoolean(CHECKBOX_PETFRIENDLY_ALL, enabled);
        defaultEditor.commit();
    }

    /**
     * The "all" flag is stored on its own; getPetFriendlyTypesSelected reads only the individual
     * flags, so this value does not change that result.
     */
    public boolean showAllPetFriendly() {
        return defaultSharedPref.getBoolean(CHECKBOX_PETFRIENDLY_ALL, true);
    }

    public void setshowPetFriendlyParks(boolean enabled) {
        defaultEditor.putBoolean(CHECKBOX_PETFRIENDLY_PARKS, enabled);
        defaultEditor.commit();
    }

    public boolean showPetFriendlyParks() {
        return defaultSharedPref.getBoolean(CHECKBOX_PETFRIENDLY_PARKS, true);
    }

    public void setshowPetFriendlyPipicans(boolean enabled) {
        defaultEditor.putBoolean(CHECKBOX_PETFRIENDLY_PIPICANS, enabled);
        defaultEditor.commit();
    }

    public boolean showPetFriendlyPipicans() {
        return defaultSharedPref.getBoolean(CHECKBOX_PETFRIENDLY_PIPICANS, true);
    }

    public void setshowPetFriendlyCVs(boolean enabled) {
        defaultEditor.putBoolean(CHECKBOX_PETFRIENDLY_CVS, enabled);
        defaultEditor.commit();
    }

    public boolean showPetFriendlyCVs() {
        return defaultSharedPref.getBoolean(CHECKBOX_PETFRIENDLY_CVS, true);
    }

    public void setshowPetFriendlyRestaurants(boolean enabled) {
        defaultEditor.putBoolean(CHECKBOX_PETFRIENDLY_RESTAURANTS, enabled);
        defaultEditor.commit();
    }

    public boolean showPetFriendlyRestaurants() {
        return defaultSharedPref.getBoolean(CHECKBOX_PETFRIENDLY_RESTAURANTS, true);
    }

    public void setshowPetFriendlyHotels(boolean enabled) {
        defaultEditor.putBoolean(CHECKBOX_PETFRIENDLY_HOTELS, enabled);
        defaultEditor.commit();
    }

    public boolean showPetFriendlyHotels() {
        return defaultSharedPref.getBoolean(CHECKBOX_PETFRIENDLY_HOTELS, true);
    }

    public void setshowPetFriendlyStores(boolean enabled) {
        defaultEditor.putBoolean(CHECKBOX_PETFRIENDLY_STORES, enabled);
        defaultEditor.commit();
    }

    public boolean showPetFriendlyStores() {
        return defaultSharedPref.getBoolean(CHECKBOX_PETFRIENDLY_STORES, true);
    }

    public void setshowPetFriendlyOthers(boolean enabled) {
        defaultEditor.putBoolean(CHECKBOX_PETFRIENDLY_OTHER, enabled);
        defaultEditor.commit();
    }

    public boolean showPetFriendlyOthers() {
        return defaultSharedPref.getBoolean(CHECKBOX_PETFRIENDLY_OTHER, true);
    }

    // Pet-friendly type codes of the enabled filters; stores cover two type codes.
    public List<Integer> getPetFriendlyTypesSelected() {
        // With nothing stored every flag is true and the result is [0, 1, 2, 3, 4, 5, 6, 7];
        // turning off hotels and stores gives [0, 1, 2, 4, 7]. Codes come out in ascending order
        // without repeats, and the list is empty only when all seven individual flags are off.
        List<Integer> intList = new ArrayList<>();
        if (showPetFriendlyParks()) intList.add(0);
        if (showPetFriendlyPipicans()) intList.add(1);
        if (showPetFriendlyRestaurants()) intList.add(2);
        if (showPetFriendlyHotels()) intList.add(3);
        if (showPetFriendlyCVs()) intList.add(4);
        if (showPetFriendlyStores()) {
            intList.add(5);
            intList.add(6);
        }
        if (showPetFriendlyOthers()) intList.add(7);
        return intList;
    }

    public void setshowMapSatellite(boolean enabled) {
        defaultEditor.putBoolean(CHECKBOX_MAP_SATELLITE, enabled);
        defaultEditor.commit();
    }

    public boolean showMapSatellite() {
        // Satellite view is off unless enabled, while the pet-friendly filters default to on.
        return defaultSharedPref.getBoolean(CHECKBOX_MAP_SATELLITE, false);
    }

    public static final String LAST_LATITUDE = "LastLatitudeSmartphone";

    public double getLastLatitude() {
        // The last known position uses the same string storage as the shadow zone; 0.0 is returned
        // when unset.
        String latitudeString = defaultSharedPref.getString(LAST_LATITUDE, "0");
        double latitude = Double.parseDouble(latitudeString);
        return latitude;
    }

    public void setLastLatitude(String latitude) {
        defaultEditor.putString(LAST_LATITUDE, latitude);
        defaultEditor.commit();
    }

    public static final String LAST_LONGITUDE = "LastLongitudeSmartphone";

    public double getLastLongitude() {
        String longitudeString = defaultSharedPref.getString(LAST_LONGITUDE, "0");
        double lastLongitude = Double.parseDouble(longitudeString);
        return lastLongitude;
    }

    public void setLastLongitude(String longitude) {
        defaultEditor.putString(LAST_LONGITUDE, longitude);
        defaultEditor.commit();
    }

    public int getShowPopUpVersion() {
        // Returns 0 when no pop-up version has been recorded in the private file.
        return sharedPref.getInt(SHOW_POP_UP_VERSION, 0);
    }

    public void setShowPopUpVersion(int updateVersion) {
        editor.putInt(SHOW_POP_UP_VERSION, updateVersion);
        editor.commit();
    }

    public void setProfessionalAccountEnabled(boolean enabled) {
        editor.putBoolean(PROFESSIONAL_ACCOUNT_ENABLED, enabled);
        editor.commit();
    }

    public boolean isProfessionalAccountEnabled() {
        return sharedPref.getBoolean(PROFESSIONAL_ACCOUNT_ENABLED, false);
    }

    public void setProfessionalFirstTime(boolean firstTime) {
        editor.putBoolean(PROFESSIONAL_ACCOUNT_FIRST_TIME, firstTime);
        editor.commit();
    }

    public boolean isProfessionalFirstTime() {
        // The professional first-time flag starts true and stays so until
        // setProfessionalFirstTime(false) is committed; the enabled flag starts false.
        return sharedPref.getBoolean(PROFESSIONAL_ACCOUNT_FIRST_TIME, true);
    }

    public String getChatMessagesLastUpdateText() {
        // Passes the stored seconds value, 0 if never set, to DateUtilities.getTextDateUTC to get
        // the text form.
        int dateInSeconds = defaultSharedPref.getInt(CHAT_MESSAGES_LAST_UPDATE, 0);
        return DateUtilities.getTextDateUTC(dateInSeconds);
    }

    public int getChatMessagesLastUpdate() {
        int dateInSeconds = defaultSharedPref.getInt(CHAT_MESSAGES_LAST_UPDATE, 0);
        return dateInSeconds;
    }

    public void setChatMessagesLastUpdate(int dateInSeconds) {
        // The value only moves forward: with 1000 stored, a call with 900 or 1000 writes nothing
        // and 1200 replaces it, so a timestamp that arrives late cannot roll the value back.
        if (dateInSeconds > getChatMessagesLastUpdate()) {
            defaultEditor.putInt(CHAT_MESSAGES_LAST_UPDATE, dateInSeconds);
            defaultEditor.commit();
        }
    }
}
