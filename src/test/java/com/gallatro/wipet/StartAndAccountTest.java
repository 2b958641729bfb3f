/*
 * Drives the app's entry screens under Robolectric: the first screen, registration, login and
 * Home, each built as a real activity, filled in through its EditTexts and clicked. Results are
 * read from three places: the Preferences store the screens write the session to, the intents
 * recorded as started, and the latest toast. Tests that need an existing account register one
 * first. They then log out through Preferences and clear the recorded intents before the step they
 * check. setUp resets the server and turns on strict launch checks before each test.
 */
package com.gallatro.wipet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.gallatro.login.Login;
import com.gallatro.register.CreateAccount;
import com.gallatro.settings.Codes;
import com.gallatro.settings.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import petserver.Server;

/**
 * The start of the app: the first screen, registering, logging in and Home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    /**
     * Reads and writes the same session store the screens use, so a test can log in or out without
     * a screen and check what a screen stored.
     */
    private Preferences preferences;

    @Before
    public void setUp() {
        // Reset first, because the tests register the same nickname and mail, and a second
        // registration of a nickname is refused as taken.
        Server.reset();
        // Makes startActivity throw ActivityNotFoundException when no declared activity handles
        // the intent, so a click that opens an undeclared screen fails the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        preferences = new Preferences(RuntimeEnvironment.getApplication());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Runs the tasks queued on the main looper, such as the work a click posted, so the assertions
     * after it see the outcome.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a fresh registration screen through create, start and resume, fills all four fields,
     * taps register and lets queued work finish. The screen is returned so callers can check its
     * field errors, toasts and started intents.
     */
    private static CreateAccount register(String nickname, String mail, String password, String birthday) {
        CreateAccount screen = Robolectric.buildActivity(CreateAccount.class).setup().get();
        type(screen, R.id.create_account_view_editText_nickname, nickname);
        type(screen, R.id.create_account_view_editText_mail, mail);
        type(screen, R.id.create_account_view_editText_pass, password);
        type(screen, R.id.create_account_view_editText_birthday, birthday);
        screen.findViewById(R.id.create_account_view_button_register).performClick();
        idle();
        return screen;
    }

    /**
     * Same flow as register, for the login screen with only mail and password.
     */
    private static Login login(String mail, String password) {
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        type(screen, R.id.login_view_editText_mail, mail);
        type(screen, R.id.login_view_editText_pass, password);
        screen.findViewById(R.id.login_view_button_login).performClick();
        idle();
        return screen;
    }

    /**
     * Drops the started intents recorded so far, such as the Home intent of an earlier register,
     * so the next nextStarted call sees only later ones.
     */
    private static void forgetStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * Takes the oldest recorded started intent off the queue, or null when none is left; each call
     * consumes one.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loggedOutStartShowsFirstViewAndItsButtonsOpenLoginAndRegister() {
        // No session is stored, so the first screen stays open and its two buttons launch the
        // other screens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View login = main.findViewById(R.id.first_view_button_login);
        View register = main.findViewById(R.id.create_account_second_view_button_register);
        assertEquals(View.VISIBLE, login.getVisibility());

        // Each click records one intent, and nextStarted returns them in click order.
        login.performClick();
        assertEquals(Login.class.getName(), nextStarted(main).getComponent().getClassName());
        register.performClick();
        assertEquals(CreateAccount.class.getName(), nextStarted(main).getComponent().getClassName());
        assertFalse(main.isFinishing());
    }

    @Test
    public void loggedInStartOpensHomeAndFinishes() {
        // The session is stored before the activity is built, because the check happens during
        // setup.
        preferences.storeUserInPreferences("u1", "ana@pets.org", "ana", "01-02-1990", "Female");
        preferences.setLogin();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Home.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void registerStoresTheUserLogsInAndOpensHome() {
        CreateAccount screen = register("ana", "ana@pets.org", "secret1", "01-02-1990");

        // A completed registration also counts as a login: the session is set, and Home replaces
        // the registration screen.
        assertTrue(preferences.isLogged());
        assertFalse(preferences.getUserId().isEmpty());
        assertEquals("ana", preferences.getUserNickname());
        assertEquals("ana@pets.org", preferences.getUserMail());
        assertEquals(Home.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registerRefusesTakenNicknameWithTheServerMessage() {
        register("ana", "ana@pets.org", "secret1", "01-02-1990");
        // Logging out keeps the first account; forgetStarted then drops its Home intent, so the
        // null check below concerns only the second attempt.
        preferences.setLogout();
        forgetStarted();

        CreateAccount screen = register("ana", "other@pets.org", "secret1", "01-02-1990");
        // The toast joins the generic error label and the server's reason with a colon and a
        // space.
        assertEquals(screen.getString(R.string.error) + ": " + screen.getString(R.string.server_error_nickname_taken),
                ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.isLogged());
        assertNull(nextStarted(screen));
    }

    @Test
    public void registerChecksFieldsBeforeAnyCall() {
        // A field that fails the check gets its message through setError on that EditText.
        CreateAccount screen = register("ana", "not-a-mail", "secret1", "01-02-1990");
        EditText mail = (EditText) screen.findViewById(R.id.create_account_view_editText_mail);
        assertEquals(screen.getString(R.string.error_invalid_email), mail.getError().toString());

        screen = register("ana", "ana@pets.org", "secret1", "1990");
        EditText birthday = (EditText) screen.findViewById(R.id.create_account_view_editText_birthday);
        assertEquals(screen.getString(R.string.error_invalid_date), birthday.getError().toString());

        // Nothing reached the server: the nickname is still free.
        register("ana", "ana@pets.org", "secret1", "01-02-1990");
        assertTrue(preferences.isLogged());
    }

    @Test
    public void secondAccountOnTheDeviceIsRefused() {
        register("ana", "ana@pets.org", "secret1", "01-02-1990");
        preferences.setLogout();
        forgetStarted();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An account already exists on this device, even while logged out, so the register button
        // refuses and opens nothing.
        main.findViewById(R.id.create_account_second_view_button_register).performClick();
        assertNull(nextStarted(main));
        // endsWith leaves the toast's prefix unchecked; only the many-accounts message must close
        // it.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(main.getString(R.string.error_many_accounts)));
    }

    @Test
    public void loginChecksThePasswordThenStoresTheUserAndOpensHome() {
        register("ana", "ana@pets.org", "secret1", "01-02-1990");
        preferences.setLogout();
        forgetStarted();

        // A wrong password leaves the login screen open and stores no session.
        Login wrong = login("ana@pets.org", "wrong-one");
        assertEquals(wrong.getString(R.string.error) + ": " + wrong.getString(R.string.server_error_wrong_login),
                ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        assertFalse(preferences.isLogged());

        Login right = login("ana@pets.org", "secret1");
        assertTrue(preferences.isLogged());
        assertEquals("ana", preferences.getUserNickname());
        assertEquals(Home.class.getName(), nextStarted(right).getComponent().getClassName());
        assertTrue(Utilities.hasPet(right) == false);
    }

    @Test
    public void homeKeepsTheSessionAndItsDrawerFollowsMenuItems() {
        register("ana", "ana@pets.org", "secret1", "01-02-1990");
        // The register above has already logged in, so Home finds a session when it is set up.
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        // Home copies the session into static fields during setup, and these are compared with the
        // store directly.
        assertEquals(preferences.getUserId(), Home.USER_ID);
        assertEquals("ana", Home.USER_NICKNAME);
        assertNotNull(Home.mClient);
        assertNotNull(Home.getTracker());

        ListView drawer = (ListView) home.findViewById(R.id.home_view_drawer_list);
        String[] labels = home.getResources().getStringArray(R.array.menu_items);
        assertEquals(labels.length, drawer.getAdapter().getCount());
        // Builds the chats row on its own, to check that the adapter labels each row from the
        // menu_items entry at the same index.
        View row = drawer.getAdapter().getView(MenuItems.CHATS_SCREEN_POSITION, null, drawer);
        assertEquals(labels[MenuItems.CHATS_SCREEN_POSITION], ((TextView) row.findViewById(R.id.item_text)).getText().toString());

        DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.home_view_drawer_layout);
        // Closed without animation first, so the open state checked below can only come from the
        // broadcast.
        layout.closeDrawer(GravityCompat.START, false);
        // The broadcast is delivered through the main looper, so idle() must run before the drawer
        // is checked.
        home.sendBroadcast(new Intent(Codes.OPEN_LATERAL_MENU));
        idle();
        assertTrue(layout.isDrawerOpen(GravityCompat.START));
    }
}
