/*
 * Tests the map screen of Home under Robolectric. The in-process server, simulated GPS fixes and
 * manually fired alarms stand in for the network, the device and time. setUp builds one fixed
 * scene: bob and carol each send a position from their own phone just north of the base point,
 * alice is bob's friend only, and alice adds three places. Most tests then open alice's phone with
 * phoneAt and tap markers, search results or buttons. settle() runs after each step, and the
 * one-minute reload and the position sending are triggered through fireAlarm instead of waiting.
 * Outcomes are read from markers, views, Preferences and server calls.
 */
package com.gallatro.location;

import static com.gallatro.friends.FriendsSupport.settle;
import static com.gallatro.friends.FriendsSupport.signUpWithPet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.database.ShadowZone;
import com.gallatro.friends.FriendInfo;
import com.gallatro.petfriendly.PetFriendlyInfo;
import com.gallatro.petfriendly.PetFriendlyInfoScrolling;
import com.gallatro.settings.Codes;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Session;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import petserver.Server;

/**
 * The map: friends, users and places around, markers and their menus, search, options, sending
 * my position and the lost-pet alert.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * The base position. An offset of 0.001 in latitude is about 111 m, which
     * markersOpenTheirMenusAndDetails checks as bob's distance.
     */
    private static final double LAT = 41.65;
    private static final double LNG = -0.88;
    /**
     * Every phone in a test shares this one Application, so LocationManager, AlarmManager and
     * Preferences state carry across Session.switchTo.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Alice's server id. She is the author of the places and the searcher in user().
     */
    private String aliceId;

    @Before
    public void setUp() throws Exception {
        Server.reset();
        Session.clearAppData();
        signUpWithPet("bob", "Toby");
        signUpWithPet("carol", "Kira");
        // Alice is signed up last so her id can be kept. The later phoneAt calls still leave carol
        // logged in at the end of setUp.
        aliceId = signUpWithPet("alice", "Luna");
        // Makes bob a friend and leaves carol as an unknown user, which the marker menus, map
        // options and user() lookups rely on.
        Session.befriend("alice", "bob");
        // Each phoneAt sends that account's position through its own alarm: bob about 111 m north
        // of the base, carol about 222 m.
        phoneAt("bob", LAT + 0.001, LNG);
        phoneAt("carol", LAT + 0.002, LNG);
        // Type 0 places are expected to be hidden when only restaurants are chosen, and type 2
        // (Fish bar) to stay shown; see mapOptionsChooseWhatTheMapShows.
        place("Green park", 0, LAT + 0.003);
        place("Fish bar", 2, LAT - 0.003);
        // 0.5 degrees, about 55 km north, which is outside the area loaded around the base point
        // until the camera is panned there.
        place("Far park", 0, LAT + 0.5);
    }

    /**
     * Every place shares the base longitude and differs only in latitude, so a distance is just
     * the latitude offset.
     */
    private void place(String title, int type, double latitude) throws Exception {
        JsonObject place = new JsonObject();
        place.addProperty("title", title);
        place.addProperty("type", type);
        place.addProperty("description", title + " for dogs");
        place.addProperty("author", aliceId);
        place.addProperty("latitude", latitude);
        place.addProperty("longitude", LNG);
        Server.get().call("AddPetFriendly", place);
    }

    /**
     * Turns the GPS provider on and hands the shadow LocationManager a fix stamped with the
     * current wall-clock and elapsed times.
     */
    private void setDevice(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** That account's phone, at this position, with the map open. */
    private Home phoneAt(String nickname, double latitude, double longitude) {
        // The account is switched before Home starts, so the map, alarms and preferences belong to
        // this nickname.
        Session.switchTo(nickname);
        // The fix is set before Home starts, so a position is already available when the map comes
        // up.
        setDevice(latitude, longitude);
        Home home = Session.startHome();
        settle();
        // Firing the send-location alarm pushes this phone's position to the server.
        fireAlarm(Codes.SEND_SMARTPHONE_LOCATION);
        return home;
    }

    /**
     * Fires only the first scheduled alarm whose PendingIntent action matches, then settles.
     * Alarms with no PendingIntent are skipped. It returns false when no alarm with that action is
     * scheduled, which the lifecycle test uses to show that the reload was cancelled.
     */
    private boolean fireAlarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                settle();
                return true;
            }
        }
        return false;
    }

    /**
     * Counts registered receivers that listen for the action. Comparing counts before and after a
     * pause/resume shows whether a receiver was registered again.
     */
    private int receivers(String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            count += wrapper.getIntentFilter().hasAction(action) ? 1 : 0;
        }
        return count;
    }

    private static GoogleMap map(Home home) {
        return ((MapView) home.findViewById(R.id.map)).getMap();
    }

    /**
     * Returns the first marker with that exact title, or null. Tests assert null to show that
     * something is hidden.
     */
    private static Marker marker(Home home, String title) {
        for (Marker marker : map(home).getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private static void tap(Home home, Marker marker) {
        MapView view = (MapView) home.findViewById(R.id.map);
        // The marker's position is converted to screen pixels through the map projection, and a
        // down and an up at that point make a tap.
        Point point = map(home).getProjection().toScreenLocation(marker.getPosition());
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, point.y, 0));
        settle();
    }

    private static String text(Home home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Looks a nickname up with MapSearchV2 as alice and returns the first entry of
     * unknownUsersLocations, or null when there is none. Carol, who is not alice's friend, is
     * expected there, with the last position the server holds for her.
     */
    private JsonObject user(String nickname) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("idAppUser", aliceId);
        body.addProperty("nickname", nickname);
        JsonObject search = new JsonObject();
        search.addProperty("userId", aliceId);
        search.addProperty("searchTerm", nickname);
        JsonArray found = ((JsonObject) Server.get().call("MapSearchV2", search)).getAsJsonArray("unknownUsersLocations");
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    @Test
    public void mapShowsFriendsUsersPlacesAndShadowZones() throws Exception {
        Session.switchTo("alice");
        DBSqlite db = new DBSqlite(app);
        // One shadow zone 0.01 degrees south with radius 200, and shadow zones turned on, so the
        // map has a single circle to draw.
        db.addShadowZone(new ShadowZone("Home", "", LAT - 0.01, LNG, 200));
        new Preferences(app).setShadowZone(true);
        setDevice(LAT, LNG);
        Home home = Session.startHome();
        settle();

        GoogleMap map = map(home);
        // The camera opens centred on the device's fix.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertNotNull(marker(home, "bob"));
        assertNotNull(marker(home, "carol"));
        assertNotNull(marker(home, "Green park"));
        // The logged-in account gets no marker of its own.
        assertNull(marker(home, "alice"));
        assertEquals(1, map.getCircles().size());

        // A pan farther than the screen's radius, a second after the last move, reloads around
        // the new centre.
        assertNull(marker(home, "Far park"));
        // More than a second must pass after the last camera move before a pan counts for a
        // reload.
        Thread.sleep(1100);
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(LAT + 0.5, LNG), map.getCameraPosition().zoom));
        settle();
        assertNotNull(marker(home, "Far park"));
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(LAT, LNG), map.getCameraPosition().zoom));
        settle();

        // A newcomer shows after the one-minute reload.
        try {
            // Dave is created only on the server, about 55 m north, so the open map learns of him
            // only by reloading.
            signUpWithPetOnOtherPhone();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertNull(marker(home, "dave"));
        // The reload alarm must be scheduled (true), and firing it brings in dave's marker.
        assertTrue(fireAlarm(Codes.FRIENDSPET_ALARM_INTENT));
        assertNotNull(marker(home, "dave"));
    }

    /**
     * Uses only server calls, so the phone's logged-in account and its data are left as they are.
     */
    private void signUpWithPetOnOtherPhone() throws Exception {
        JsonObject account = new JsonObject();
        account.addProperty("nickname", "dave");
        account.addProperty("mail", "dave@pets.org");
        account.addProperty("password", "secret1");
        String id = ((JsonObject) Server.get().call("CreateAccount", account)).get("id").getAsString();
        JsonObject position = new JsonObject();
        position.addProperty("userId", id);
        position.addProperty("latitude", LAT + 0.0005);
        position.addProperty("longitude", LNG);
        Server.get().call("SendPosition", position);
    }

    @Test
    public void markersOpenTheirMenusAndDetails() {
        Home home = phoneAt("alice", LAT, LNG);

        tap(home, marker(home, "bob"));
        assertEquals("bob", text(home, R.id.friends_pet_map_textView_user_title));
        assertEquals("Toby", text(home, R.id.friends_pet_map_textView_user_description));
        // Bob is 0.001 degrees north: 0.001 × about 111,200 m per degree ≈ 111 m, shown rounded
        // with a " m" unit.
        assertEquals("111 m", text(home, R.id.friends_pet_map_textView_user_distance));
        // The user menu's button opens FriendInfo for the marker's nickname.
        home.findViewById(R.id.friends_pet_map_view_botton_menu_user).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(FriendInfo.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("friendname"));

        tap(home, marker(home, "carol"));
        assertEquals("carol", text(home, R.id.friends_pet_map_textView_user_title));
        assertEquals("Kira", text(home, R.id.friends_pet_map_textView_user_description));
        home.findViewById(R.id.friends_pet_map_view_botton_menu_user).performClick();
        profile = shadowOf(home).getNextStartedActivity();
        assertEquals("carol", profile.getStringExtra("friendname"));
        // For carol, who is not a friend, the profile intent also carries her pets as a
        // serializable list, here her one pet, Kira.
        assertEquals(1, ((ArrayList<?>) profile.getSerializableExtra("pets")).size());

        // Place markers fill a separate set of petfriendly views and have their own menu button.
        tap(home, marker(home, "Green park"));
        assertEquals("Green park", text(home, R.id.friends_pet_map_textView_petfriendly_title));
        home.findViewById(R.id.friends_pet_map_view_botton_menu_petfriendly).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(PetFriendlyInfo.class.getName(), details.getComponent().getClassName());
        PetFriendlyInfo info = Robolectric.buildActivity(PetFriendlyInfo.class, details).setup().get();
        // The description is the one place() built from the title: "Green park for dogs".
        assertEquals("Green park for dogs", ((TextView) info.findViewById(R.id.pet_friendly_info_view_textView_description)).getText().toString());
    }

    @Test
    public void professionalPlaceOpensTheScrollingDetails() throws Exception {
        // Makes a professional place for carol east of the base point. Its menu opens
        // PetFriendlyInfoScrolling instead of PetFriendlyInfo.
        Server.get().makeProfessional("carol", "Vet shop", LAT, LNG + 0.003, 2);
        Home home = phoneAt("alice", LAT, LNG);
        tap(home, marker(home, "Vet shop"));
        home.findViewById(R.id.friends_pet_map_view_botton_menu_petfriendly).performClick();
        assertEquals(PetFriendlyInfoScrolling.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchListsResultsAndMovesTheCamera() {
        Home home = phoneAt("alice", LAT, LNG);
        View box = home.findViewById(R.id.searchbox);
        // The search box's inner views are found by tag rather than by id.
        EditText field = (EditText) box.findViewWithTag("search_text");
        field.setText("park");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        ListView results = (ListView) box.findViewWithTag("search_results");
        // "park" matches Green park and Far park. The first result is Green park, at LAT + 0.003,
        // which is where the camera moves.
        assertEquals(2, results.getAdapter().getCount());
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals(LAT + 0.003, map(home).getCameraPosition().target.latitude, 1e-6);
        // Choosing a result moves the camera there at zoom 17.
        assertEquals(17f, map(home).getCameraPosition().zoom, 0.01);

        field.setText("zebra");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // An empty search gives a toast made of the app name and the no-result text.
        assertEquals(home.getString(R.string.app_name) + ": " + home.getString(R.string.search_no_result), ShadowToast.getTextOfLatestToast());

        // The search box's first child is its bar. Child 3 starts voice input and child 0 opens
        // the drawer, as the assertions below show.
        android.view.ViewGroup bar = (android.view.ViewGroup) ((android.view.ViewGroup) box).getChildAt(0);
        bar.getChildAt(3).performClick();
        Intent voice = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(java.util.Arrays.asList("bob", "rob")));
        // The result goes back to the activity that started recognition, and the first candidate,
        // "bob", fills the field.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), android.app.Activity.RESULT_OK, voice);
        assertEquals("bob", field.getText().toString());

        bar.getChildAt(0).performClick();
        settle();
        assertTrue(((DrawerLayout) home.findViewById(R.id.home_view_drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void mapOptionsChooseWhatTheMapShows() {
        Home home = phoneAt("alice", LAT, LNG);
        home.findViewById(R.id.friends_pet_map_imageButton_select).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        MapOptionsSelector options = Robolectric.buildActivity(MapOptionsSelector.class, next).setup().get();
        String p = "map_options_selector_view_checkBox_";
        // These boxes are looked up by name and cleared only if checked, so the end state does not
        // depend on the defaults.
        for (String box : new String[]{"pet_friendly_all", "people_all", "people_users"}) {
            CheckBox check = (CheckBox) options.findViewById(options.getResources().getIdentifier(p + box, "id", options.getPackageName()));
            if (check.isChecked()) {
                check.performClick();
            }
        }
        CheckBox restaurants = (CheckBox) options.findViewById(R.id.map_options_selector_view_checkBox_pet_friendly_restaurant);
        if (!restaurants.isChecked()) {
            restaurants.performClick();
        }
        CheckBox friends = (CheckBox) options.findViewById(R.id.map_options_selector_view_checkBox_people_friends);
        if (!friends.isChecked()) {
            friends.performClick();
        }
        ((CheckBox) options.findViewById(R.id.map_options_selector_view_checkBox_map_satelite)).performClick();
        options.findViewById(R.id.map_options_selector_view_imageButton_done).performClick();
        settle();

        // The choice is both saved in Preferences and applied to the open map.
        assertTrue(new Preferences(app).showMapSatellite());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(home).getMapType());
        // Only restaurants and friends stay: Fish bar (type 2) and bob remain, while Green park
        // (type 0) and carol, a non-friend user, go.
        assertNotNull(marker(home, "Fish bar"));
        assertNull(marker(home, "Green park"));
        assertNotNull(marker(home, "bob"));
        assertNull(marker(home, "carol"));
    }

    @Test
    public void myPositionIsSentOnceMovedAndNotFromAShadowZone() throws Exception {
        // setUp sent carol's position from her phone's alarm.
        assertEquals(LAT + 0.002, user("carol").get("latitude").getAsDouble(), 1e-4);

        Session.switchTo("carol");
        // Carol's zone is 0.1 degrees north with radius 300. The fix at +0.1025 is 0.0025° ≈ 278 m
        // from its centre, so it is inside.
        new DBSqlite(app).addShadowZone(new ShadowZone("Home", "", LAT + 0.1, LNG, 300));
        new Preferences(app).setShadowZone(true);
        setDevice(LAT + 0.1025, LNG);
        Session.startHome();
        settle();
        // The alarm is still scheduled, but from inside the zone the position is not sent.
        assertTrue(fireAlarm(Codes.SEND_SMARTPHONE_LOCATION));
        // Inside her shadow zone carol is hidden and her last position is not replaced.
        assertNull(user("carol"));

        // Just outside the zone and nearer than the threshold to the unsent fix: sent.
        setDevice(LAT + 0.103, LNG);
        assertTrue(fireAlarm(Codes.SEND_SMARTPHONE_LOCATION));
        assertEquals(LAT + 0.103, user("carol").get("latitude").getAsDouble(), 1e-4);

        setDevice(LAT + 0.2, LNG);
        assertTrue(fireAlarm(Codes.SEND_SMARTPHONE_LOCATION));
        JsonObject carol = user("carol");
        assertEquals(LAT + 0.2, carol.get("latitude").getAsDouble(), 1e-4);
        // A sent position is also kept on the phone as the last one sent.
        assertEquals(LAT + 0.2, new Preferences(app).getLastLatitude(), 1e-4);

        // Less than the threshold away: nothing is sent.
        setDevice(LAT + 0.2005, LNG);
        // Whether the alarm was found is not asserted here; only the server's position matters.
        fireAlarm(Codes.SEND_SMARTPHONE_LOCATION);
        assertEquals(LAT + 0.2, user("carol").get("latitude").getAsDouble(), 1e-4);
    }

    @Test
    public void lostPetAlertStartsAndStops() throws Exception {
        Home home = phoneAt("alice", LAT, LNG);
        home.findViewById(R.id.friends_pet_map_imageButton_alert).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        StartPetSearch search = Robolectric.buildActivity(StartPetSearch.class, next).setup().get();
        ListView pets = (ListView) search.findViewById(R.id.start_pet_search_view_list);
        // Row 0 is Luna, alice's only pet, and it is picked for the alert.
        pets.getAdapter().getView(0, null, pets).findViewById(R.id.list_pet_search_item_checkBox).performClick();
        ((EditText) search.findViewById(R.id.start_pet_search_view_editText_message)).setText("Luna is lost near the park");
        search.findViewById(R.id.start_pet_search_view_button_start).performClick();
        settle();
        // Starting sets the search flag in Preferences, closes StartPetSearch and creates an
        // active alert on the server with the message and chosen pets.
        assertTrue(new Preferences(app).isSearchStarted());
        assertTrue(search.isFinishing());
        JsonObject alert = Server.get().activeAlert("alice");
        assertEquals("Luna is lost near the park", alert.get("message").getAsString());
        assertEquals("Luna", alert.getAsJsonArray("pets").get(0).getAsJsonObject().get("name").getAsString());

        // While a search is running, the same alert button stops it: the flag is cleared and the
        // server no longer has an alert for alice.
        home.findViewById(R.id.friends_pet_map_imageButton_alert).performClick();
        settle();
        assertFalse(new Preferences(app).isSearchStarted());
        assertNull(Server.get().activeAlert("alice"));
    }

    @Test
    public void mapFollowsThePhoneAgainAfterLeavingAndAfterThePositionButton() throws Exception {
        Session.switchTo("alice");
        setDevice(LAT, LNG);
        // Uses an ActivityController instead of Session.startHome, so the test can drive pause,
        // stop, restart and resume itself.
        ActivityController<Home> screen = Robolectric.buildActivity(Home.class).setup();
        settle();
        Home home = screen.get();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Baselines: how many GPS listeners and reload receivers a running map has.
        int following = shadowOf(gps).getLocationUpdateListeners().size();
        int reloads = receivers(Codes.FRIENDSPET_ALARM_INTENT);

        // Left: the one-minute reload stops; back: it is set once and the phone is followed again.
        screen.pause().stop();
        settle();
        // After stop, no reload alarm is left to fire.
        assertFalse(fireAlarm(Codes.FRIENDSPET_ALARM_INTENT));
        screen.restart().start().resume();
        settle();
        // Equal counts after resume show the reload receiver and the GPS listener were registered
        // again once, not added a second time.
        assertEquals(reloads, receivers(Codes.FRIENDSPET_ALARM_INTENT));
        assertEquals(following, shadowOf(gps).getLocationUpdateListeners().size());

        // A pan stops following; the position button starts it again.
        Thread.sleep(1100);
        map(home).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.5, LNG), map(home).getCameraPosition().zoom));
        settle();
        // A pan away from the phone removes one GPS listener, so the map stops following.
        assertEquals(following - 1, shadowOf(gps).getLocationUpdateListeners().size());
        home.findViewById(R.id.friends_pet_map_imageButton_position).performClick();
        // The position button registers that listener again.
        assertEquals(following, shadowOf(gps).getLocationUpdateListeners().size());
    }
}
