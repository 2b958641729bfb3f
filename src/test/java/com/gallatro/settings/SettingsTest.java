/*
 * Robolectric tests that drive the settings screens through their own views and then check the
 * results in three places: the stored preferences, the local SQLite database and the in-process
 * server. Each test starts by signing up through Session, which leaves the app logged in.
 * openSettings then opens Home and clicks the drawer's settings row. The privacy tab's rows lead
 * on to further screens through openPrivacyRow, which builds the started activity from its intent.
 * Tests that use maps call placePhone before any map opens. tapMap turns a LatLng into a pixel
 * tap, so the result depends on where the map's camera is.
 */
package com.gallatro.settings;

import static com.gallatro.wipet.Session.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.gallatro.database.ShadowZone;
import com.gallatro.login.Login;
import com.gallatro.petfriendly.PetFriendlyTest;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.MainActivity;
import com.gallatro.wipet.MenuItems;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Session;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import petserver.Server;

/**
 * Settings: the account (mail, password, picture, log out), map privacy and shadow zones.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used for the location service, broadcast registration, the
     * stored profile picture and the SQLite database.
     */
    private Application app;
    /**
     * Built in setUp after the data is cleared. Tests read it after each action to see what the
     * screens saved.
     */
    private Preferences preferences;

    @Before
    public void setUp() {
        // Resetting the server first drops the accounts of earlier tests, so signUp("ana") never
        // meets an account that already exists.
        Server.reset();
        // Wipes both shared preference files, wiPet.db and the files directory, so no login, zone
        // or picture carries over between tests.
        Session.clearAppData();
        app = RuntimeEnvironment.getApplication();
        preferences = new Preferences(app);
    }

    /**
     * signUp already starts one Home; the Home returned here is a second, fresh one whose drawer
     * is then clicked to show settings.
     */
    private static Home openSettings(String nickname) {
        Session.signUp(nickname);
        Home home = Session.startHome();
        ListView drawer = (ListView) home.findViewById(R.id.home_view_drawer_list);
        int pos = MenuItems.SETTINGS_SCREEN_POSITION;
        // performItemClick needs a row view, so the adapter builds one without a parent to
        // recycle; position and id are both the row index.
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
        // Runs the posted work from the click, such as fragment transactions, so the settings
        // views exist before the caller looks them up.
        Session.idle();
        return home;
    }

    /** The privacy tab's row, clicked; answers the screen it starts. */
    private static <T extends Activity> T openPrivacyRow(Home home, int row, Class<T> screen) {
        ((TabLayout) home.findViewById(R.id.settings_main_view_tabs)).getTabAt(SettingsHome.PRIVACY).select();
        // Lets the selected tab's page attach before its list is looked up.
        Session.idle();
        ListView list = (ListView) home.findViewById(R.id.settings_privacy_view_listview_options);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // started fails the test unless the next started activity is of this class, so a row that
        // opens the wrong screen shows up here.
        return started(home, screen);
    }

    /**
     * Builds the row view afresh from the adapter, so the text reflects the adapter's current data
     * rather than a view drawn earlier.
     */
    private static String subtitle(Home home, int row) {
        ListView list = (ListView) home.findViewById(R.id.settings_privacy_view_listview_options);
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.professional_menu_item_text_secondary)).getText().toString();
    }

    /**
     * Logs in on the server directly, without the app, to check which mail and password the server
     * now accepts.
     */
    private static JsonObject serverLogin(String mail, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("mail", mail);
        body.addProperty("password", password);
        // Returns the server's whole answer; tests read fields such as nickname or mapPrivacy from
        // it.
        return Server.get().call("Login", body).getAsJsonObject();
    }

    /** A user's tap on the map view at the given place. */
    private static void tapMap(MapView mapView, LatLng place) {
        // The projection depends on the camera, so the pixel point is only meaningful once the map
        // has moved to where placePhone put it.
        Point point = mapView.getMap().getProjection().toScreenLocation(place);
        // Both events share one down time; the ACTION_UP comes 50 ms later at the same point,
        // which makes a tap rather than a drag.
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    /** The phone is in Madrid; the maps' cameras go there (zoom 19) once connected. */
    private void placePhone() {
        // Madrid's coordinates; the zone centres used in the tests lie within a few hundredths of
        // a thousandth of a degree of this point.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        // The shadow location manager hands this location to the app as the current GPS fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /**
     * Depth-first search in pre-order that includes the root itself. It returns the first match,
     * or null when no view of the type is found; for a NumberPicker it reaches the EditText inside
     * it.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void profileTabChangesMailAndPasswordOnTheServer() throws Exception {
        Home home = openSettings("ana");
        EditText mail = (EditText) home.findViewById(R.id.account_settings_view_editText_mail);
        assertEquals("ana@pets.org", mail.getText().toString());
        // The mail field stays read-only until the edit button is pressed.
        assertFalse(mail.isEnabled());

        home.findViewById(R.id.account_settings_view_imageButton_edit).performClick();
        Session.type(home, R.id.account_settings_view_editText_mail, "ana@dogs.org");
        Session.type(home, R.id.account_settings_view_editText_pass, "newpass1");
        home.findViewById(R.id.account_settings_view_button_save).performClick();
        Session.idle();

        // The success toast is the two strings joined by ": ".
        assertEquals(home.getString(R.string.ok) + ": " + home.getString(R.string.data_saved),
                ShadowToast.getTextOfLatestToast());
        assertEquals("ana@dogs.org", preferences.getUserMail());
        // Saving puts the field back into read-only mode.
        assertFalse(mail.isEnabled());
        // A later login takes the new mail and password.
        assertEquals("ana", serverLogin("ana@dogs.org", "newpass1").get("nickname").getAsString());

        // An invalid mail is refused with its message and never reaches the server.
        home.findViewById(R.id.account_settings_view_imageButton_edit).performClick();
        // A mail with no @ sign fails the app's own check, so the error is set on the field
        // itself.
        Session.type(home, R.id.account_settings_view_editText_mail, "ana-at-dogs");
        Session.type(home, R.id.account_settings_view_editText_pass, "other12");
        home.findViewById(R.id.account_settings_view_button_save).performClick();
        Session.idle();
        assertEquals(home.getString(R.string.error_invalid_email), mail.getError().toString());
        // The credentials from the first save still log in, which shows the second save changed
        // nothing on the server.
        assertEquals("ana", serverLogin("ana@dogs.org", "newpass1").get("nickname").getAsString());
    }

    @Test
    public void tabPagesGoWithTheSettingsScreen() {
        // The Home returned by openSettings is not used; a separate Home is built and is expected
        // to show the settings pager.
        openSettings("ana");
        ActivityController<Home> screen = Robolectric.buildActivity(Home.class).setup();
        Session.idle();
        // Re-created, the pager holds its two pages once.
        screen.recreate();
        Session.idle();
        Home home = screen.get();
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.settings_main_view_container)).getChildCount());

        // Another screen: the pages go with the settings screen.
        PetFriendlyTest.openDrawerRow(home, MenuItems.PET_DATA_SCREEN_POSITION);

        // Null means no fragment is left in the settings container after switching to the pet data
        // screen.
        assertNull(home.getFragmentManager().findFragmentById(R.id.settings_main_view_container));
    }

    @Test
    public void mailOfAnotherAccountIsRefusedWithTheServersMessage() throws Exception {
        // Bea is registered first, so her mail already belongs to another account when Ana tries
        // to take it.
        Session.signUp("bea");
        Home home = openSettings("ana");
        home.findViewById(R.id.account_settings_view_imageButton_edit).performClick();
        Session.type(home, R.id.account_settings_view_editText_mail, "bea@pets.org");
        Session.type(home, R.id.account_settings_view_editText_pass, "newpass1");
        home.findViewById(R.id.account_settings_view_button_save).performClick();
        Session.idle();

        // Only the prefix is checked because the rest of the toast is the server's own message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // The refusal keeps the stored mail and leaves the field editable, and the old credentials
        // still log in.
        assertEquals("ana@pets.org", preferences.getUserMail());
        assertTrue(home.findViewById(R.id.account_settings_view_editText_mail).isEnabled());
        assertEquals("ana", serverLogin("ana@pets.org", Session.PASSWORD).get("nickname").getAsString());
    }

    @Test
    public void profilePictureIsUploadedKeptAndRefreshesTheDrawer() throws Exception {
        Home home = openSettings("ana");
        ListView drawer = (ListView) home.findViewById(R.id.home_view_drawer_list);
        // Kept so that a rebuilt drawer can be told apart by identity later.
        Object drawerAdapter = drawer.getAdapter();

        home.findViewById(R.id.account_settings_view_imageView_profile).performClick();
        // Clicking the picture starts an activity for a result. Its intent is captured here and
        // answered with an 800×600 JPEG.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Session.pickedPicture(800, 600));

        JsonObject who = new JsonObject();
        who.addProperty("nickname", "ana");
        // The upload finishes off the main thread, so this polls the server up to 300 times, 10 ms
        // apart with the looper idled each time, until the picture is no longer JSON null.
        for (int i = 0; i < 300 && Server.get().call("GetProfilePicture", who).getAsJsonObject()
                .get("picture").isJsonNull(); i++) {
            Thread.sleep(10);
            Session.idle();
        }
        Session.idle();

        Bitmap stored = ImageUtilities.loadProfileImageFromStorage(app);
        // The 800×600 picture is scaled so its longer side is 350: width 350, height about 262.
        assertEquals(350, Math.max(stored.getWidth(), stored.getHeight()));
        String picture = Server.get().call("GetProfilePicture", who).getAsJsonObject().get("picture").getAsString();
        // The server copy, decoded from its string form, has the same 350 width.
        assertEquals(350, ImageUtilities.getBitmapFromString(picture).getWidth());
        // A new adapter object shows the drawer was rebuilt to show the new picture.
        assertNotSame(drawerAdapter, drawer.getAdapter());

        // switchTo clears local storage, so the 350-wide picture found afterwards was fetched back
        // from the server at login.
        Session.switchTo("ana");
        assertEquals(350, ImageUtilities.loadProfileImageFromStorage(app).getWidth());
    }

    @Test
    public void logoutShowsTheFirstScreenAndTheSameAccountLogsInAgain() {
        Home home = openSettings("ana");
        // Declared final because the anonymous receiver adds to it.
        final List<String> heard = new ArrayList<>();
        // Registered on the application, so the receiver hears any broadcast with the Codes.LOGOUT
        // action whichever component sends it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(Codes.LOGOUT));

        home.findViewById(R.id.account_settings_view_button_logout).performClick();
        Session.idle();

        assertFalse(preferences.isLogged());
        // Exactly one logout broadcast; a second send would make this 2.
        assertEquals(1, heard.size());
        // started looks on the Home first, then on the application, for the MainActivity intent.
        MainActivity main = started(home, MainActivity.class);
        assertNotNull(main.findViewById(R.id.first_view_button_login));

        // Logging in again with the original password shows that logout kept the account on the
        // server.
        main.findViewById(R.id.first_view_button_login).performClick();
        Login login = started(main, Login.class);
        Session.type(login, R.id.login_view_editText_mail, "ana@pets.org");
        Session.type(login, R.id.login_view_editText_pass, Session.PASSWORD);
        login.findViewById(R.id.login_view_button_login).performClick();
        Session.idle();
        assertTrue(preferences.isLogged());
        assertEquals("ana", preferences.getUserNickname());
    }

    @Test
    public void mapPrivacyChoiceIsStoredAndSentToTheServer() throws Exception {
        Home home = openSettings("ana");
        // Row 1 is the map privacy row; before any choice its subtitle is entry 0 of
        // privacy_selector.
        assertEquals(home.getResources().getStringArray(R.array.privacy_selector)[0], subtitle(home, 1));
        PrivacySelection selection = openPrivacyRow(home, 1, PrivacySelection.class);
        Spinner spinner = (Spinner) selection.findViewById(R.id.privacy_selection_view_spinner_privacy);

        // Codes.PRIVACY_FRIENDS is passed as a spinner position, so the Codes values double as
        // indexes into the spinner's entries.
        spinner.setSelection(Codes.PRIVACY_FRIENDS);
        Session.idle();

        assertEquals(Codes.PRIVACY_FRIENDS, preferences.getMapPrivacy());
        // The app and the server each use their own constant for friends-only, so both sides are
        // checked.
        assertEquals(Server.PRIVACY_FRIENDS, serverLogin("ana@pets.org", Session.PASSWORD).get("mapPrivacy").getAsInt());
        selection.onBackPressed();
        Session.idle();
        assertEquals(home.getResources().getStringArray(R.array.privacy_selector)[1], subtitle(home, 1));

        // switchTo wipes local preferences, so this value must come back from the server at login.
        Session.switchTo("ana");
        assertEquals(Codes.PRIVACY_FRIENDS, preferences.getMapPrivacy());
    }

    @Test
    public void privacyTheServerRefusesIsNotStored() {
        Home home = openSettings("ana");
        PrivacySelection selection = openPrivacyRow(home, 1, PrivacySelection.class);
        // Resetting after the screen opened removes the account, so the server refuses the change
        // the spinner sends.
        Server.reset();

        ((Spinner) selection.findViewById(R.id.privacy_selection_view_spinner_privacy)).setSelection(Codes.PRIVACY_NONE);
        Session.idle();

        // PRIVACY_ALL is what the account had at sign-up; a refused change must not overwrite it.
        assertEquals(Codes.PRIVACY_ALL, preferences.getMapPrivacy());
    }

    @Test
    public void shadowZonesAreAddedEditedAndDeletedFromTheList() {
        // Set before the maps open so their cameras centre on Madrid, near the point tapMap later
        // touches.
        placePhone();
        Home home = openSettings("ana");
        ShadowZonesHome zones = openPrivacyRow(home, 0, ShadowZonesHome.class);
        RecyclerView list = (RecyclerView) zones.findViewById(R.id.account_settings_view_recyclerview_zones_list);
        // The list starts empty because setUp deleted the database.
        assertEquals(0, list.getAdapter().getItemCount());

        // The switch turns the zones on.
        ((Switch) zones.findViewById(R.id.account_settings_switch_shadowZone)).performClick();
        assertTrue(preferences.shadowZoneOn());
        // The last hit sent to the tracker records the switch with the action ShadowZoneEnabled.
        assertEquals("ShadowZoneEnabled", Home.getTracker().getSentHits().get(Home.getTracker().getSentHits().size() - 1).get("action"));

        // Add: centre from a map tap, radius and name.
        zones.findViewById(R.id.shadow_zones_home_view_imageButton_add_zone).performClick();
        ShadowZoneConfiguration edit = started(zones, ShadowZoneConfiguration.class);
        Session.idle();
        // About 0.0002 degrees from the phone, well inside the view at zoom 19.
        LatLng centre = new LatLng(40.4170, -3.7040);
        tapMap((MapView) edit.findViewById(R.id.shadow_zone_edit_view_mapView_map), centre);
        Session.type(edit, R.id.shadow_zone_edit_view_editText_title, "Home");
        Session.type(edit, R.id.shadow_zone_edit_view_editText_radius, "40");
        edit.findViewById(R.id.shadow_zone_edit_view_button_save).performClick();
        Session.idle();
        // A successful save closes the edit screen.
        assertTrue(edit.isFinishing());
        List<ShadowZone> stored = new DBSqlite(app).getShadowZones();
        assertEquals(1, stored.size());
        assertEquals("Home", stored.get(0).getTitle());
        // The 1e-5 tolerance covers the round trip through screen pixels and back to coordinates.
        assertEquals(centre.latitude, stored.get(0).getLatitude(), 1e-5);
        assertEquals(centre.longitude, stored.get(0).getLongitude(), 1e-5);
        assertEquals(40.0, stored.get(0).getRadius(), 0);

        // The list refreshed through its broadcast; a tap on the row edits that zone.
        list = (RecyclerView) zones.findViewById(R.id.account_settings_view_recyclerview_zones_list);
        // A RecyclerView adds no child rows until it is measured and laid out, so getChildAt(0)
        // needs these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // The row shows the 40 m radius as "40 m".
        assertEquals("40 m", ((TextView) row.findViewById(R.id.shadow_zones_list_item_textview_distance)).getText().toString());
        row.findViewById(R.id.friends_list_item_layout).performClick();
        edit = started(zones, ShadowZoneConfiguration.class);
        assertEquals("Home", ((EditText) edit.findViewById(R.id.shadow_zone_edit_view_editText_title)).getText().toString());
        Session.type(edit, R.id.shadow_zone_edit_view_editText_title, "Office");
        Session.type(edit, R.id.shadow_zone_edit_view_editText_radius, "60");
        edit.findViewById(R.id.shadow_zone_edit_view_button_save).performClick();
        Session.idle();
        stored = new DBSqlite(app).getShadowZones();
        assertEquals(1, stored.size());
        assertEquals("Office", stored.get(0).getTitle());
        assertEquals(60.0, stored.get(0).getRadius(), 0);
        // With no new tap the edit keeps the first centre while the title and radius change.
        assertEquals(centre.latitude, stored.get(0).getLatitude(), 1e-5);

        // Delete.
        ShadowZoneConfiguration.newInstance(zones, stored.get(0));
        edit = started(zones, ShadowZoneConfiguration.class);
        edit.findViewById(R.id.shadow_zone_edit_view_button_delete).performClick();
        Session.idle();
        // Deleting removes the zone from the database, and the list's adapter drops it too.
        assertEquals(0, new DBSqlite(app).getShadowZones().size());
        assertEquals(0, ((RecyclerView) zones.findViewById(R.id.account_settings_view_recyclerview_zones_list))
                .getAdapter().getItemCount());

        // Back: the privacy tab shows the zones on.
        zones.onBackPressed();
        Session.idle();
        // Entry 1 of shadow_zone_options is the subtitle shown while zones are switched on.
        assertEquals(home.getResources().getStringArray(R.array.shadow_zone_options)[1], subtitle(home, 0));
    }

    @Test
    public void shadowZoneWithoutCentreOrNameIsNotSaved() {
        Home home = openSettings("ana");
        ShadowZonesHome zones = openPrivacyRow(home, 0, ShadowZonesHome.class);
        zones.findViewById(R.id.shadow_zones_home_view_imageButton_add_zone).performClick();
        ShadowZoneConfiguration edit = started(zones, ShadowZoneConfiguration.class);

        // Saving with no map tap, no title and no radius.
        edit.findViewById(R.id.shadow_zone_edit_view_button_save).performClick();
        Session.idle();

        // The screen stays open, so the user can complete the fields.
        assertFalse(edit.isFinishing());
        // One save reports both problems: the missing title on its field and the missing centre in
        // a toast.
        assertEquals(edit.getString(R.string.error_field_required),
                ((EditText) edit.findViewById(R.id.shadow_zone_edit_view_editText_title)).getError().toString());
        assertEquals(edit.getString(R.string.app_name) + ": " + edit.getString(R.string.error_shadow_zone_no_selected),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DBSqlite(app).getShadowZones().size());
    }

    /** A preference screen holding one ShadowZonePicker, as a settings XML would declare it. */
    public static class PickerScreen extends PreferenceFragment {
        /**
         * Builds the preference screen in code, giving the picker an empty attribute set instead
         * of XML.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            ShadowZonePicker picker = new ShadowZonePicker(getActivity(), Robolectric.buildAttributeSet().build());
            picker.setTitle("Shadow zone");
            screen.addPreference(picker);
            setPreferenceScreen(screen);
        }
    }

    /** Opens the picker's dialog from the screen's row. */
    private static AlertDialog openPicker(Activity activity) {
        // A PreferenceFragment lists its preferences in android.R.id.list; row 0 is the only
        // preference, the picker.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Session.idle();
        // The latest dialog is the one the picker's row just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's map and types the radius into its number picker. */
    private static void pick(AlertDialog dialog, LatLng centre, String radius) {
        tapMap((MapView) dialog.findViewById(R.id.settings_shadow_zone_selector_view_map), centre);
        // The radius is typed into the NumberPicker's inner EditText, found with find.
        EditText input = find(dialog.findViewById(R.id.settings_shadow_zone_selector_view_radiusPicker), EditText.class);
        // The NumberPicker takes typed text as its value when the field loses focus, so focus is
        // taken and then released around setText.
        input.requestFocus();
        input.setText(radius);
        input.clearFocus();
    }

    @Test
    public void shadowZonePickerStoresCentreAndRadiusOnOkOnly() {
        placePhone();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow attaches PickerScreen at once, before the idle and before the list is looked
        // up.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new PickerScreen()).commitNow();
        Session.idle();

        LatLng centre = new LatLng(40.4166, -3.7035);
        AlertDialog dialog = openPicker(activity);
        pick(dialog, centre, "120");
        GoogleMap map = ((MapView) dialog.findViewById(R.id.settings_shadow_zone_selector_view_map)).getMap();
        // While the dialog is open, the map already shows a circle with the picked radius.
        assertEquals(120.0, map.getCircles().get(0).getRadius(), 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Session.idle();

        assertEquals(centre.latitude, preferences.getShadowZoneLatitude(), 1e-5);
        assertEquals(centre.longitude, preferences.getShadowZoneLongitude(), 1e-5);
        assertEquals(120.0, preferences.getShadowZoneRadius(), 0);

        // Opened again it starts from the stored zone; Cancel keeps it.
        double latitude = preferences.getShadowZoneLatitude();
        dialog = openPicker(activity);
        // Reopened, the radius picker starts from the stored 120.
        assertEquals(120, ((NumberPicker) dialog.findViewById(R.id.settings_shadow_zone_selector_view_radiusPicker)).getValue());
        pick(dialog, new LatLng(40.4169, -3.7039), "300");
        // The negative button discards the new tap and the radius of 300.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Session.idle();

        // The tolerance is 0: the stored value must be the identical double.
        assertEquals(latitude, preferences.getShadowZoneLatitude(), 0);
        assertEquals(120.0, preferences.getShadowZoneRadius(), 0);
    }

    @Test
    public void shadowZonePickerLeftAtItsFirstRadiusStoresIt() {
        // Only the map is tapped here; the radius picker is never touched.
        placePhone();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new PickerScreen()).commitNow();
        AlertDialog dialog = openPicker(activity);
        tapMap((MapView) dialog.findViewById(R.id.settings_shadow_zone_selector_view_map), new LatLng(40.4166, -3.7035));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Session.idle();

        // Left alone, the picker's value stays at its opening value of 1, and OK stores 1.0 as the
        // radius.
        assertEquals(1, ((NumberPicker) dialog.findViewById(R.id.settings_shadow_zone_selector_view_radiusPicker)).getValue());
        assertEquals(1.0, preferences.getShadowZoneRadius(), 0);
    }
}
