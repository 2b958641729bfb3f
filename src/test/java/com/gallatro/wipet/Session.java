package com.gallatro.wipet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.gallatro.login.Login;
import com.gallatro.register.CreateAccount;
import com.gallatro.settings.Preferences;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import petserver.Server;

/**
 * Test helper: accounts made and used through the app's own screens. Each account's mail is
 * nickname@pets.org and its password "secret1". switchTo() stands for another phone: it clears the
 * app's data and logs in as that account.
 */
public final class Session {

    public static final String PASSWORD = "secret1";
    private static int pictures;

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

    /** The screen the app started from this activity (or from the application), built from its intent. */
    public static <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** What the picture picker hands back: a JPEG of this size, at a new content Uri each call. */
    public static Intent pickedPicture(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/" + (++pictures));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        return new Intent().setData(uri);
    }

    /** The account as the server's Login answers it. */
    public static JsonObject serverLogin(String nickname) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("mail", nickname + "@pets.org");
        body.addProperty("password", PASSWORD);
        return Server.get().call("Login", body).getAsJsonObject();
    }

    /** A pet kept on the server for this account. */
    public static void serverPet(String accountId, String name) throws Exception {
        JsonObject pet = new JsonObject();
        pet.addProperty("accountsId", accountId);
        pet.addProperty("name", name);
        pet.addProperty("petType", "Perro");
        pet.addProperty("breed", "Beagle");
        pet.addProperty("gender", "Macho");
        Server.get().call("AddPetV2", pet);
    }

    /** The first account asks the second through the server's APIs, and the second accepts. */
    public static void befriend(String fromNickname, String toNickname) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("fromUserId", serverLogin(fromNickname).get("id").getAsString());
        request.addProperty("to", toNickname);
        Server.get().call("SendFriendRequestV2", request);
        JsonObject answer = new JsonObject();
        answer.addProperty("responderUserId", serverLogin(toNickname).get("id").getAsString());
        answer.addProperty("senderNickname", fromNickname);
        answer.addProperty("response", Server.REQUEST_ACCEPTED);
        Server.get().call("SendFriendRequestResponseV2", answer);
    }

    /** Runs what the main thread has due, delayed posts and background tasks included. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
