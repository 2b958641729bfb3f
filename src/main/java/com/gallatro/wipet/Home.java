/*
 * Hosts the signed-in user's navigation drawer and puts the chosen screen into the content area,
 * or starts a separate activity for the pet-friendly row. onCreate first fills the public static
 * session fields (user id, nickname, device id, server client, context, analytics tracker) that
 * other classes such as Utilities read, so those fields stay null until a Home has been created.
 * setUpMenu builds the rows, and selectItem maps a row position to a screen and saves it in
 * Preferences. Two broadcast receivers, registered in onCreate and unregistered in onDestroy, let
 * other screens open the drawer or rebuild its rows.
 */
package com.gallatro.wipet;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gallatro.chat.ChatsHome;
import com.gallatro.petfriendly.AddPetFriendlyFirst;
import com.gallatro.friends.FriendsHome;
import com.gallatro.location.FriendsPetMap;
import com.gallatro.pets.PetsHome;
import com.gallatro.professional.ProfessionalHome;
import com.gallatro.settings.Codes;
import com.gallatro.settings.Preferences;
import com.gallatro.settings.SettingsHome;
import com.gallatro.sqlite.DBSqlite;
import com.quinny898.library.persistentsearch.SearchBox;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The logged-in user's home: a navigation drawer whose rows, in MenuItems order, open the app's
 * screens. It also keeps the user's session data that the screens read.
 */
public class Home extends AppCompatActivity {

    /**
     * Shared with other classes that call the server, such as Utilities' profile fetch. Each
     * Home.onCreate replaces it.
     */
    public static MobileServiceClient mClient;
    public static String USER_ID;
    public static String USER_NICKNAME;
    public static String DEVICE_ID;
    public static Context context;
    public static boolean firstTimeShowGPSAlert = true;
    private static Tracker tracker;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private Preferences preferences;

    /**
     * Returns null until the first Home.onCreate has run.
     */
    public static Tracker getTracker() {
        return tracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_view);

        // Created first because the session fields below and the restored menu position are read
        // from it.
        preferences = new Preferences(this);
        context = getApplicationContext();
        USER_ID = preferences.getUserId();
        USER_NICKNAME = preferences.getUserNickname();
        DEVICE_ID = preferences.getDeviceId();
        // The client is built from the application context, not the activity, so holding it in a
        // static field does not keep this activity alive.
        mClient = new MobileServiceClient(getString(R.string.server_url), getString(R.string.server_key), context);
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.analytics_id));

        drawerLayout = (DrawerLayout) findViewById(R.id.home_view_drawer_layout);
        drawerList = (ListView) findViewById(R.id.home_view_drawer_list);
        // The rows must exist before selectItem runs, because it reads a row's label for the
        // title.
        setUpMenu();
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Broadcasts with these actions reach this activity only between onCreate and onDestroy.
        registerReceiver(openMenuReceiver, new IntentFilter(Codes.OPEN_LATERAL_MENU));
        registerReceiver(refreshMenuReceiver, new IntentFilter(Codes.REFRESH_HOME_MENU));

        // On a recreation the fragment manager brings back the shown fragment, so only a fresh
        // start restores the last saved row.
        if (savedInstanceState == null) {
            selectItem(preferences.getLastPositionMenu());
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(openMenuReceiver);
        unregisterReceiver(refreshMenuReceiver);
        super.onDestroy();
    }

    /**
     * The drawer rows: the labels in MenuItems order, the professional row only for an account
     * that has a professional place.
     */
    private void setUpMenu() {
        // Copied into an ArrayList because the list from Arrays.asList cannot grow. The
        // professional label is inserted rather than appended, so it lands at
        // PROFESSIONAL_SCREEN_POSITION and every later label moves down by one.
        ArrayList<String> labels = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_items)));
        if (new DBSqlite(this).isProfessionalData()) {
            labels.add(MenuItems.PROFESSIONAL_SCREEN_POSITION, getString(R.string.professional_account));
        }
        drawerList.setAdapter(new MenuArrayAdapter(this, labels.toArray(new String[labels.size()])));
    }

    /**
     * Only rows that produce a fragment are saved as the last position and checked. The
     * pet-friendly row starts its own activity and leaves the shown screen, saved position and
     * check mark unchanged. An unknown position does nothing except close the drawer.
     */
    private void selectItem(int position) {
        Fragment fragment = null;
        String tag = null;
        switch (position) {
            case MenuItems.MAP_SCREEN_POSITION:
                fragment = new FriendsPetMap();
                tag = Codes.FRAGMENT_TAG_FRIENDS_PET_MAP;
                break;
            case MenuItems.FRIENDS_SCREEN_POSITION:
                fragment = new FriendsHome();
                tag = Codes.FRAGMENT_TAG_FRIENDS_HOME;
                break;
            case MenuItems.CHATS_SCREEN_POSITION:
                fragment = new ChatsHome();
                tag = Codes.FRAGMENT_TAG_CHAT_HOME;
                break;
            case MenuItems.SETTINGS_SCREEN_POSITION:
                fragment = new SettingsHome();
                tag = "settings";
                break;
            case MenuItems.PET_DATA_SCREEN_POSITION:
                fragment = new PetsHome();
                tag = "pets";
                break;
            case MenuItems.ADD_PETFRIENDLY_SCREEN_POSITION:
                startActivity(new Intent(this, AddPetFriendlyFirst.class));
                break;
            case MenuItems.PROFESSIONAL_SCREEN_POSITION:
                fragment = new ProfessionalHome();
                tag = Codes.FRAGMENT_TAG_PROFESSIONAL;
                break;
            default:
                break;
        }
        if (fragment != null) {
            // Replacing under a tag lets onActivityResult find the map later with
            // findFragmentByTag.
            getFragmentManager().beginTransaction().replace(R.id.home_view_content, fragment, tag).commit();
            preferences.setLastPositionMenu(position);
            drawerList.setItemChecked(position, true);
            // The cast expects the adapter's item at this position to be the label string.
            setTitle((String) drawerList.getItemAtPosition(position));
        }
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is the up arrow enabled in onCreate; here it opens the drawer instead of
        // going up.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The map's search box asks for voice input through this activity; its
     * result goes on to the map.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a map that is not currently shown, goes no further than the
        // super call.
        Fragment map = getFragmentManager().findFragmentByTag(Codes.FRAGMENT_TAG_FRIENDS_PET_MAP);
        if (requestCode == SearchBox.VOICE_RECOGNITION_CODE && map != null) {
            map.onActivityResult(requestCode, resultCode, data);
        }
    }

    private final BroadcastReceiver openMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opened at once: the screen that asks may be covering the drawer's animation.
            drawerLayout.openDrawer(GravityCompat.START, false);
        }
    };

    /**
     * Rebuilds the rows, so that the professional row appears or disappears when the local
     * database's professional data changes.
     */
    private final BroadcastReceiver refreshMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setUpMenu();
        }
    };
}
