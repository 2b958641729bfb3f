package com.gallatro.wipet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.gallatro.login.Login;
import com.gallatro.register.CreateAccount;
import com.gallatro.settings.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Test helper: accounts made and used through the app's own screens. Each account's mail is
 * nickname@pets.org and its password "secret1". switchTo() stands for another phone: it clears the
 * app's data and logs in as that account.
 */
public final class Session {

    public static final String PASSWORD = "secret1";

    private Session() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Registers the account through CreateAccount; the app is then logged in as it. */
    public static void signUp(String nickname) {
        CreateAccount screen = Robolectric.buildActivity(CreateAccount.class).setup().get();
        type(screen, R.id.create_account_view_editText_nickname, nickname);
        type(screen, R.id.create_account_view_editText_mail, nickname + "@pets.org");
        type(screen, R.id.create_account_view_editText_pass, PASSWORD);
        type(screen, R.id.create_account_view_editText_birthday, "01-02-1990");
        screen.findViewById(R.id.create_account_view_button_register).performClick();
        idle();
        startHome();
    }

    /** Another phone: the app's data is cleared and the account logs in through Login. */
    public static void switchTo(String nickname) {
        clearAppData();
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        type(screen, R.id.login_view_editText_mail, nickname + "@pets.org");
        type(screen, R.id.login_view_editText_pass, PASSWORD);
        screen.findViewById(R.id.login_view_button_login).performClick();
        idle();
        startHome();
    }

    /** Home, as the app opens it after logging in; it sets the session's statics. */
    public static Home startHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    public static void clearAppData() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Preferences.PREFS_NAME, 0).edit().clear().commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.deleteDatabase("wiPet.db");
        File[] files = app.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
