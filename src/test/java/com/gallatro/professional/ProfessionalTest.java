/*
 * Robolectric tests of the professional account, run against the Server class, which setUp resets
 * along with the app's data. The professional helper signs an account up with a pet on the server,
 * has the server turn it into a place with a title, coordinates and a channel limit, and switches
 * the app to it. Tests then open the drawer's professional row on the account or channels tab, act
 * through the screens, and check the place as the login reply returns it (serverPlace), the local
 * copy from DBSqlite and the screen. Some tests call the server directly to create channels,
 * follow them or send messages.
 */
package com.gallatro.professional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.chat.ChatWithGroup;
import com.gallatro.database.PetFriendly;
import com.gallatro.petfriendly.PetFriendlyInfoScrolling;
import com.gallatro.petfriendly.PetFriendlyTest;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.MenuItems;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Session;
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

import petserver.Server;
import petserver.ServerException;

/**
 * The professional account: its home with the channels and account tabs, new channels, the place's
 * information, location and channel mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfessionalTest {

    /**
     * Application context for DBSqlite and picture storage, set in setUp after the resets.
     */
    private Application app;

    @Before
    public void setUp() {
        Server.reset();
        Session.clearAppData();
        app = RuntimeEnvironment.getApplication();
    }

    /** An account with a pet kept on the server (chats are for pet owners); answers its id. */
    public static String account(String nickname) throws Exception {
        // Clearing app data first makes each call start as a fresh phone, so several accounts can
        // be made in one test.
        Session.clearAppData();
        Session.signUp(nickname);
        // USER_ID is read right after signUp, so it holds the new account's id.
        String id = Home.USER_ID;
        Session.serverPet(id, "Pet of " + nickname);
        return id;
    }

    /** The operator makes the account professional; the app learns it at the next login. */
    private static JsonObject professional(String nickname, String title, double latitude, double longitude,
                                           int maxChannels) throws Exception {
        account(nickname);
        // The returned place JSON is reused as a channel's petFriendly in the channel mode test.
        JsonObject place = Server.get().makeProfessional(nickname, title, latitude, longitude, maxChannels);
        Session.switchTo(nickname);
        return place;
    }

    private static JsonObject serverPlace(String nickname) throws Exception {
        JsonObject body = new JsonObject();
        // The mail is built from the nickname with the fixed password; the answer is the login
        // reply's petFriendly object.
        body.addProperty("mail", nickname + "@pets.org");
        body.addProperty("password", Session.PASSWORD);
        return Server.get().call("Login", body).getAsJsonObject().getAsJsonObject("petFriendly");
    }

    /** Home with the drawer's professional row opened, on the given tab. */
    private static Home openProfessional(int tab) {
        Home home = Session.startHome();
        // The tab is selected once the drawer row is open, then idle lets the page load.
        PetFriendlyTest.openDrawerRow(home, MenuItems.PROFESSIONAL_SCREEN_POSITION);
        ((TabLayout) home.findViewById(R.id.professional_main_view_tabs)).getTabAt(tab).select();
        Session.idle();
        return home;
    }

    private static ListView list(Home home, int id) {
        return (ListView) home.findViewById(id);
    }

    private static void click(ListView list, int row) {
        // Clicks with a freshly built row view for that position, then runs pending work.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Session.idle();
    }

    /** The account tab's row, clicked; answers the screen it starts. */
    private static <T extends Activity> T openAccountRow(int row, Class<T> screen) {
        // Rows used here: 0 opens ProfessionalAccountInfo, 1 ProfessionalLocationInfo, 2 the
        // channel mode choice.
        Home home = openProfessional(ProfessionalHome.ACCOUNT);
        click(list(home, R.id.professional_account_home_view_listview_options), row);
        return Session.started(home, screen);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A description over 230 characters blocks the save; after valid values and a picked picture,
     * saving updates the server, the local place and its stored image.
     */
    @Test
    public void accountInfoIsSavedWithItsPicture() throws Exception {
        professional("vet", "Vet Clinic", 40.4168, -3.7038, 2);
        ProfessionalAccountInfo info = openAccountRow(0, ProfessionalAccountInfo.class);
        EditText title = (EditText) info.findViewById(R.id.professional_account_info_view_editText_title);
        assertEquals("Vet Clinic", title.getText().toString());

        // The description is counted as it is typed; over 230 characters it is refused.
        TextView count = (TextView) info.findViewById(R.id.professional_account_info_view_textView_description_size);
        // 231 characters, one past the limit, so the counter shows 231 in the error colour.
        char[] tooLong = new char[231];
        java.util.Arrays.fill(tooLong, 'a');
        Session.type(info, R.id.professional_account_info_view_editText_we, new String(tooLong));
        assertEquals("231 " + info.getString(R.string.professional_we_characters), count.getText().toString());
        assertEquals(info.getColor(R.color.text_size_error), count.getCurrentTextColor());
        // The refused save keeps the screen open and sends no description.
        info.findViewById(R.id.professional_account_info_view_button_save).performClick();
        Session.idle();
        assertFalse(info.isFinishing());
        assertFalse(serverPlace("vet").has("description"));

        Session.type(info, R.id.professional_account_info_view_editText_title, "Vet Centre");
        Session.type(info, R.id.professional_account_info_view_editText_we, "Dogs and cats");
        // Under the limit the counter switches back to the ok colour.
        assertEquals(info.getColor(R.color.text_size_ok), count.getCurrentTextColor());
        Session.type(info, R.id.professional_account_info_view_editText_address, "Main St 1");
        Session.type(info, R.id.professional_account_info_view_editText_web, "vet.example");
        Session.type(info, R.id.professional_account_info_view_editText_mail, "vet@pets.org");
        Session.type(info, R.id.professional_account_info_view_editText_phone, "555 123");

        info.findViewById(R.id.professional_account_info_view_textView_imageview_profile).performClick();
        // The picture result is fed back for the exact intent the screen started, so its request
        // code matches.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, Session.pickedPicture(700, 500));
        // Waits up to 300 rounds of 10 ms, about 3 seconds, while processingPicture is true.
        for (int i = 0; i < 300 && info.processingPicture; i++) {
            Thread.sleep(10);
            Session.idle();
        }

        info.findViewById(R.id.professional_account_info_view_button_save).performClick();
        Session.idle();

        assertTrue(info.isFinishing());
        JsonObject place = serverPlace("vet");
        assertEquals("Vet Centre", place.get("title").getAsString());
        assertEquals("Dogs and cats", place.get("description").getAsString());
        assertEquals("Main St 1", place.get("address").getAsString());
        assertEquals("vet.example", place.get("web").getAsString());
        assertEquals("vet@pets.org", place.get("mail").getAsString());
        assertEquals("555 123", place.get("phone").getAsString());
        // A 700 by 500 pick is stored as a picture 350 pixels wide.
        assertEquals(350, ImageUtilities.getBitmapFromString(place.get("picture").getAsString()).getWidth());
        PetFriendly stored = new DBSqlite(app).getProfessionalPetFriendly();
        assertEquals("Vet Centre", stored.getTitle());
        assertEquals("Dogs and cats", stored.getDescription());
        // The picture is also kept on the phone under the place's id.
        assertNotNull(ImageUtilities.loadProfessionalPetFriendlyImageFromStorage(stored.getId(), app));
    }

    /**
     * A tap on the map picks the place's position; saving sends it to the server and the local
     * place without changing the title.
     */
    @Test
    public void locationIsSavedFromAMapTap() throws Exception {
        PetFriendlyTest.placePhone();
        // Starting at 0, 0 makes the saved position plainly the tapped one.
        professional("vet", "Vet Clinic", 0, 0, 2);
        ProfessionalLocationInfo location = openAccountRow(1, ProfessionalLocationInfo.class);
        Session.idle();
        LatLng spot = new LatLng(40.4171, -3.7035);
        PetFriendlyTest.tapMap((MapView) location.findViewById(R.id.professional_location_info_view_mapView_map), spot);

        location.findViewById(R.id.professional_location_info_view_button_save).performClick();
        Session.idle();

        assertTrue(location.isFinishing());
        JsonObject place = serverPlace("vet");
        // Latitude and longitude are compared within 1e-5 degrees.
        assertEquals(spot.latitude, place.get("latitude").getAsDouble(), 1e-5);
        assertEquals(spot.longitude, place.get("longitude").getAsDouble(), 1e-5);
        assertEquals("Vet Clinic", place.get("title").getAsString());
        PetFriendly stored = new DBSqlite(app).getProfessionalPetFriendly();
        assertEquals(spot.latitude, stored.getLatitude(), 1e-5);
        assertEquals(spot.longitude, stored.getLongitude(), 1e-5);
    }

    /**
     * Choosing the second channel mode updates the row, the server and the local place, after
     * which only the channel's owner can post.
     */
    @Test
    public void channelModeRowSetsWhoWritesInTheChannels() throws Exception {
        String beaId = account("bea");
        // professional signs vet up last, so Home.USER_ID below is vet's id.
        JsonObject place = professional("vet", "Vet Clinic", 40.4168, -3.7038, 2);
        JsonObject channel = new JsonObject();
        channel.addProperty("creatorUserId", Home.USER_ID);
        channel.addProperty("name", "Puppy news");
        channel.add("petFriendly", place);
        // The channel is created and followed straight on the server so the mode acts on an
        // existing channel with a follower.
        String channelId = Server.get().call("CreateProfessionalChannel", channel).getAsJsonObject().get("id").getAsString();
        JsonObject follow = new JsonObject();
        follow.addProperty("groupId", channelId);
        follow.addProperty("userId", beaId);
        Server.get().call("JoinChannel", follow);

        Home home = openProfessional(ProfessionalHome.ACCOUNT);
        ListView options = list(home, R.id.professional_account_home_view_listview_options);
        String[] modes = home.getResources().getStringArray(R.array.professional_user_control_options);
        // Row 2's secondary text shows the current mode, the first option at the start.
        assertEquals(modes[0], text(options.getAdapter().getView(2, null, options), R.id.professional_menu_item_text_secondary));
        click(options, 2);
        // The mode dialog is a support AlertDialog; clicking item 1 chooses the second option.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        Session.idle();

        options = list(home, R.id.professional_account_home_view_listview_options);
        assertEquals(modes[1], text(options.getAdapter().getView(2, null, options), R.id.professional_menu_item_text_secondary));
        // Option 1 is stored as CHANNEL_MODE_OWNER_WRITES both on the server and in the local
        // place.
        assertEquals(Server.CHANNEL_MODE_OWNER_WRITES, serverPlace("vet").get("channelsMode").getAsInt());
        assertEquals(Server.CHANNEL_MODE_OWNER_WRITES, new DBSqlite(app).getProfessionalPetFriendly().getChannelsMode());
        // Followers no longer write in the channel; its owner still does.
        JsonObject message = new JsonObject();
        message.addProperty("fromId", beaId);
        message.addProperty("groupId", channelId);
        message.addProperty("message", "Hello");
        try {
            // bea's message must throw NOT_ALLOWED; reaching fail means it was accepted.
            Server.get().call("SendChatMessageToGroup", message);
            fail();
        } catch (ServerException e) {
            assertEquals(ServerException.NOT_ALLOWED, e.getCode());
        }
        // The same message from vet's id must go through without an exception.
        message.addProperty("fromId", Home.USER_ID);
        Server.get().call("SendChatMessageToGroup", message);
    }

    /**
     * Creates a channel from the channels tab, checks the name rule and the one-channel limit,
     * then sees the channel from another phone and from a follower's view of the place.
     */
    @Test
    public void newChannelIsListedOpensInItsChatAndFollowersSeeIt() throws Exception {
        account("bea");
        professional("vet", "Vet Clinic", 40.4168, -3.7038, 1);
        Home home = Session.startHome();
        ListView drawer = list(home, R.id.home_view_drawer_list);
        // The drawer row names the professional account followed by the place title.
        assertEquals(home.getString(R.string.professional_account) + " Vet Clinic",
                text(drawer.getAdapter().getView(MenuItems.PROFESSIONAL_SCREEN_POSITION, null, drawer), R.id.item_text));
        home = openProfessional(ProfessionalHome.CHANNELS);
        // With no channels the empty text is visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.professional_chats_home_view_textView_empty).getVisibility());

        home.findViewById(R.id.professional_chats_home_view_imageButton_new_group).performClick();
        NewChannel create = Session.started(home, NewChannel.class);
        // Next with an empty name is refused with the channel_name_empty error on the name field.
        create.findViewById(R.id.new_chat_group_button_next).performClick();
        Session.idle();
        assertEquals(create.getString(R.string.channel_name_empty),
                ((EditText) create.findViewById(R.id.new_chat_group_editText_group_name)).getError().toString());
        Session.type(create, R.id.new_chat_group_editText_group_name, "Puppy news");
        create.findViewById(R.id.new_chat_group_button_next).performClick();
        Session.idle();
        assertTrue(create.isFinishing());
        // The open channels tab lists it at once.
        assertEquals(1, list(home, R.id.professional_chats_home_view_listView_chats).getAdapter().getCount());

        // The place allows one channel: a second is refused with the server's message.
        home.findViewById(R.id.professional_chats_home_view_imageButton_new_group).performClick();
        create = Session.started(home, NewChannel.class);
        Session.type(create, R.id.new_chat_group_editText_group_name, "Kitten news");
        create.findViewById(R.id.new_chat_group_button_next).performClick();
        Session.idle();
        assertFalse(create.isFinishing());
        // The refusal shows the text ServerErrorCodes gives for CHANNEL_LIMIT in a dialog, and the
        // screen stays open.
        assertEquals(ServerErrorCodes.getError(ServerException.CHANNEL_LIMIT, app),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // On another phone the channels tab fetches it when it opens.
        Session.switchTo("vet");
        // After the switch the list is filled from the server.
        home = openProfessional(ProfessionalHome.CHANNELS);
        ListView channels = list(home, R.id.professional_chats_home_view_listView_chats);
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals("Puppy news", text(channels.getAdapter().getView(0, null, channels), R.id.chats_list_item_text));
        click(channels, 0);
        ChatWithGroup chat = Session.started(home, ChatWithGroup.class);
        // The chat opens as a channel, marked by the isChannel extra.
        assertTrue(chat.getIntent().getBooleanExtra("isChannel", false));

        // A follower-to-be sees it on the place's details.
        Session.switchTo("bea");
        // bea opens the place's details, where card 0 names the channel.
        PetFriendlyInfoScrolling info = PetFriendlyTest.openInfo(PetFriendlyTest.placeNamed("Vet Clinic"), PetFriendlyInfoScrolling.class);
        assertEquals("Puppy news", PetFriendlyTest.cardText(info, 0, R.id.group_card_view_textView_name_title));
    }

    /**
     * A place at 0, 0 with no information gets a prompt on the channels tab; new channels are
     * refused with another dialog whose positive button moves the pager to the account tab.
     */
    @Test
    public void channelsTabAsksToCompleteTheInfoFirst() throws Exception {
        professional("vet", "Vet Clinic", 0, 0, 2);
        Home home = openProfessional(ProfessionalHome.CHANNELS);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.professional_alert_no_info_description), shadowOf(dialog).getMessage().toString());

        home.findViewById(R.id.professional_chats_home_view_imageButton_new_group).performClick();
        // A different dialog is shown and no screen starts.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(home).getNextStartedActivity());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.idle();
        ViewPager pager = (ViewPager) home.findViewById(R.id.professional_main_view_container);
        assertEquals(ProfessionalHome.ACCOUNT, pager.getCurrentItem());
    }

    @Test
    public void professionalPagesLeaveWithTheirScreen() throws Exception {
        professional("vet", "Vet Clinic", 0, 0, 2);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Session.idle();
        PetFriendlyTest.openDrawerRow(controller.get(), MenuItems.PROFESSIONAL_SCREEN_POSITION);
        // The dialog shown when the professional row opened is dismissed so only later dialogs are
        // counted.
        ShadowDialog.getLatestDialog().dismiss();
        // Another screen, rotated: the channels page that asked to complete the info is gone.
        PetFriendlyTest.openDrawerRow(controller.get(), MenuItems.PET_DATA_SCREEN_POSITION);
        // Counted before recreate; a restored professional page showing its prompt again would
        // raise the count.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.recreate();
        Session.idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
