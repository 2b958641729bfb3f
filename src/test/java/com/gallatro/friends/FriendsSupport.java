package com.gallatro.friends;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.gallatro.settings.Preferences;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Session;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import petserver.Server;

/**
 * Test helper for the friends and map tests: accounts with pets, the drawer, waiting.
 */
public final class FriendsSupport {

    private FriendsSupport() {
    }

    /** Registers the account with a pet kept on the server; the app is logged in as it. */
    public static String signUpWithPet(String nickname, String petName) throws Exception {
        Session.signUp(nickname);
        String id = new Preferences(RuntimeEnvironment.getApplication()).getUserId();
        Session.serverPet(id, petName);
        Session.switchTo(nickname);
        return id;
    }

    /** Opens a drawer row of Home, as a tap on it does. */
    public static void openDrawer(Home home, int position) {
        ListView list = (ListView) home.findViewById(R.id.home_view_drawer_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Runs what the main thread has due, delayed posts and background tasks included. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 20 || (i < 1000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static com.google.gson.JsonElement call(String api, String key, String value) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty(key, value);
        return Server.get().call(api, body);
    }
}
