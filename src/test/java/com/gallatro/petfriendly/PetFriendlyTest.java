/*
 * Robolectric tests drive the pet-friendly screens against the in-process Server and then check
 * what the server stored. Some helpers act as a user would: clicking drawer rows, tapping the map
 * and clicking channel cards. Others call server operations directly to set up places, channels
 * and follows, or to read results back as another user's map or search would. Several helpers read
 * Home.USER_ID, which the tests read right after Session.signUp or switchTo as the current user's
 * id, so a user must be signed in before they run.
 */
package com.gallatro.petfriendly;

import static com.gallatro.wipet.Session.settle;
import static com.gallatro.wipet.Session.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallatro.database.PetFriendly;
import com.gallatro.professional.ProfessionalTest;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.MenuItems;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Session;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;

import petserver.Server;

/**
 * Pet-friendly places: adding one in two steps, editing my own, following a professional place's
 * channels.
 */
@RunWith(RobolectricTestRunner.class)
public class PetFriendlyTest {

    /**
     * The point used both as the spot tapped on the map and as the centre of server queries;
     * placePhone puts the phone about 0.0002 degrees south-west of it.
     */
    private static final LatLng PARK = new LatLng(40.4170, -3.7040);

    @Before
    public void setUp() {
        // Each test starts by resetting the server and clearing the app's data. Tests that sign up
        // a second user call clearAppData again midway before that sign-up.
        Server.reset();
        Session.clearAppData();
    }

    /** The phone is beside the park; the maps' cameras go there (zoom 19) once connected. */
    public static void placePhone() {
        // A GPS fix is injected through the shadow LocationManager, so the screens' location
        // requests get this point.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    public static void openDrawerRow(Home home, int position) {
        ListView drawer = (ListView) home.findViewById(R.id.home_view_drawer_list);
        // The row view comes straight from the adapter, so the drawer need not be laid out; the
        // position is also passed as the row id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // Runs the work the click posted, so the screen it starts is already queued when the
        // caller looks for it.
        Session.idle();
    }

    /** A user's tap on the map view at the given place. */
    public static void tapMap(MapView mapView, LatLng place) {
        // The map's projection turns the place into pixels, so a tap lands on that place whatever
        // the camera's position and zoom.
        Point point = mapView.getMap().getProjection().toScreenLocation(place);
        long time = SystemClock.uptimeMillis();
        // Down and up are sent at the same pixel, 50 ms apart. Both events share the down time, so
        // together they form a short tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    /** The places another user's map gets around a point (radius 1 km). */
    public static JsonArray placesAround(String viewerId, LatLng where) throws Exception {
        // The request names a separate viewer, so the result shows what another user's map gets
        // rather than the author's own screen.
        JsonObject user = new JsonObject();
        user.addProperty("userId", viewerId);
        JsonObject ask = new JsonObject();
        ask.add("user", user);
        ask.addProperty("getPetFriendlies", true);
        ask.addProperty("getAllPetFriendlies", true);
        ask.addProperty("latitude", where.latitude);
        ask.addProperty("longitude", where.longitude);
        ask.addProperty("zoom", 1000);
        // The answer's petFriendlies array is returned as is. An empty area gives size 0, which
        // the first test relies on before anything is saved.
        return Server.get().call("GetMapInfoByLocationV2", ask).getAsJsonObject().getAsJsonArray("petFriendlies");
    }

    @Test
    public void placeAddedFromTheDrawerIsOnTheMapOfOtherUsers() throws Exception {
        placePhone();
        // Bea signs up only to supply a viewer id. After the data is cleared, ana signs up, and
        // she is the one who adds the place.
        Session.signUp("bea");
        String beaId = Home.USER_ID;
        Session.clearAppData();
        Session.signUp("ana");
        Home home = Session.startHome();
        openDrawerRow(home, MenuItems.ADD_PETFRIENDLY_SCREEN_POSITION);
        AddPetFriendlyFirst first = started(home, AddPetFriendlyFirst.class);

        // The title is required: nothing goes on without it.
        ((Spinner) first.findViewById(R.id.add_pet_friendly_first_view_spinner_type)).setSelection(1);
        // The description is filled but the title is left empty, so the Next click below meets the
        // title check.
        Session.type(first, R.id.add_pet_friendly_first_view_editText_description, "Big lawn for dogs");
        first.findViewById(R.id.add_pet_friendly_first_view_button_next).performClick();
        assertEquals(first.getString(R.string.error_field_required),
                ((EditText) first.findViewById(R.id.add_pet_friendly_first_view_editText_title)).getError().toString());
        // No next step is started while the title is missing.
        assertNull(shadowOf(first).getNextStartedActivity());

        Session.type(first, R.id.add_pet_friendly_first_view_editText_title, "Retiro");
        first.findViewById(R.id.add_pet_friendly_first_view_button_next).performClick();
        AddPetFriendlySecond second = started(first, AddPetFriendlySecond.class);

        // Saving without a spot on the map is refused.
        second.findViewById(R.id.add_pet_friendly_second_view_button_save).performClick();
        Session.idle();
        // The refusal appears as a toast, and the server still holds no place near the park.
        assertEquals(second.getString(R.string.error_add_petfriendly_location), ShadowToast.getTextOfLatestToast());
        assertEquals(0, placesAround(beaId, PARK).size());

        // The tap on the map is the spot that the save below sends.
        tapMap((MapView) second.findViewById(R.id.add_pet_friendly_second_view_map), PARK);
        second.findViewById(R.id.add_pet_friendly_second_view_button_save).performClick();
        Session.idle();

        assertEquals(second.getString(R.string.petfriendly_added), ShadowToast.getTextOfLatestToast());
        // After a successful save, both steps of the flow are finishing.
        assertTrue(second.isFinishing());
        assertTrue(first.isFinishing());
        JsonArray places = placesAround(beaId, PARK);
        assertEquals(1, places.size());
        JsonObject place = places.get(0).getAsJsonObject();
        assertEquals("Retiro", place.get("title").getAsString());
        assertEquals("Big lawn for dogs", place.get("description").getAsString());
        // Spinner position 1 is stored as type 0. The spinner is one ahead of the stored type, as
        // the edit test also shows: type 2 displays at position 3.
        assertEquals(0, place.get("type").getAsInt());
        assertEquals(PARK.latitude, place.get("latitude").getAsDouble(), 1e-5);
        // The place as another user receives it has no apiKey field.
        assertFalse(place.has("apiKey"));
    }

    /** A place of that author, stored on the server; answered as the map hands it on. */
    private static PetFriendly addPlace(String authorId, String title, LatLng where) throws Exception {
        // Type 2 and the description are fixed. The author id makes the place editable by that
        // user on its details screen.
        JsonObject place = new JsonObject();
        place.addProperty("title", title);
        place.addProperty("type", 2);
        place.addProperty("description", "Fish and chips");
        place.addProperty("author", authorId);
        place.addProperty("latitude", where.latitude);
        place.addProperty("longitude", where.longitude);
        // The server's answer is parsed into a PetFriendly, so it carries the stored id that the
        // edit test later matches on.
        return new Gson().fromJson(Server.get().call("AddPetFriendly", place), PetFriendly.class);
    }

    /** A place's details, opened as the map opens them. */
    public static <T extends Activity> T openInfo(PetFriendly place, Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("PetFriendly", place);
        // setup() takes the screen through create, start and resume. The following idle lets its
        // posted loading finish before callers read its views.
        T info = Robolectric.buildActivity(screen, intent).setup().get();
        Session.idle();
        return info;
    }

    /** The place with this title as the map search finds it for the logged-in user. */
    public static PetFriendly placeNamed(String title) throws Exception {
        // The search runs as Home.USER_ID, so a user must be signed in.
        JsonObject search = new JsonObject();
        search.addProperty("userId", Home.USER_ID);
        search.addProperty("searchTerm", title);
        JsonArray places = Server.get().call("MapSearchV2", search).getAsJsonObject().getAsJsonArray("petFriendlies");
        // The first hit is taken. With no match, JsonArray.get throws IndexOutOfBoundsException.
        return new Gson().fromJson(places.get(0), PetFriendly.class);
    }

    /** A text of the channel card at that position on a professional place's details. */
    public static String cardText(Activity info, int position, int id) {
        return ((TextView) card(info, position).findViewById(id)).getText().toString();
    }

    private static View card(Activity info, int position) {
        RecyclerView channels = (RecyclerView) info.findViewById(R.id.pet_friendly_info_view_channels);
        // The RecyclerView is measured and laid out by hand, at 1080 by 800, so it creates child
        // card views. getChildAt then counts visible children, which match adapter positions only
        // while the list is unscrolled.
        channels.measure(0, 0);
        channels.layout(0, 0, 1080, 800);
        return channels.getChildAt(position);
    }

    /** The chats list of the logged-in user, after it fetched what the server has for it. */
    private static ListView openChats(Home home) {
        openDrawerRow(home, MenuItems.CHATS_SCREEN_POSITION);
        // settle lets the chats screen finish fetching from the server before the list is read.
        // Some tests ignore the returned list and call this only for that fetch.
        settle();
        return (ListView) home.findViewById(R.id.chat_friends_list);
    }

    @Test
    public void channelsOfAProfessionalPlaceAreFollowedAndUnfollowed() throws Exception {
        String beaId = ProfessionalTest.account("bea");
        String vetId = ProfessionalTest.account("vet");
        // The clinic is made a professional place owned by vet at the park. The returned JSON is
        // attached to the channel so the channel belongs to that place.
        JsonObject owned = Server.get().makeProfessional("vet", "Vet Clinic", PARK.latitude, PARK.longitude, 2);
        JsonObject channel = new JsonObject();
        channel.addProperty("creatorUserId", vetId);
        channel.addProperty("name", "Puppy news");
        channel.add("petFriendly", owned);
        Server.get().call("CreateProfessionalChannel", channel);

        Session.switchTo("bea");
        Home home = Session.startHome();
        // The place is found by search as bea, the same way her map would find it.
        PetFriendly place = placeNamed("Vet Clinic");
        PetFriendlyInfoScrolling info = openInfo(place, PetFriendlyInfoScrolling.class);
        assertEquals("Puppy news", cardText(info, 0, R.id.group_card_view_textView_name_title));
        assertEquals(info.getString(R.string.channel_follow), cardText(info, 0, R.id.group_card_view_textView_follow));
        // Tapping the card's button follows the channel, and the label switches to unfollow.
        card(info, 0).findViewById(R.id.group_card_view_fab).performClick();
        Session.idle();
        assertEquals(info.getString(R.string.channel_unfollow), cardText(info, 0, R.id.group_card_view_textView_follow));
        // A second tap on the same card leaves the channel, and a third follows it again.
        card(info, 0).findViewById(R.id.group_card_view_fab).performClick();
        Session.idle();
        assertEquals(info.getString(R.string.channel_follow), cardText(info, 0, R.id.group_card_view_textView_follow));
        // The query names bea. After the second tap the server lists no chat groups for her, so
        // leaving is checked on the server and not only on the label.
        JsonObject asked = new JsonObject();
        asked.addProperty("userId", beaId);
        assertEquals(0, Server.get().call("GetChatGroups", asked).getAsJsonArray().size());
        card(info, 0).findViewById(R.id.group_card_view_fab).performClick();
        Session.idle();
        assertEquals(info.getString(R.string.channel_unfollow), cardText(info, 0, R.id.group_card_view_textView_follow));
        // The third tap follows again, and her chats list then shows exactly that channel.
        ListView chats = openChats(home);
        assertEquals(1, chats.getAdapter().getCount());
        assertEquals("Puppy news", ((TextView) chats.getAdapter().getView(0, null, chats)
                .findViewById(R.id.chats_list_item_text)).getText().toString());

        // Unfollow, from the details opened again.
        info = openInfo(place, PetFriendlyInfoScrolling.class);
        // Reopened details show the channel as followed, so that state is read afresh and not held
        // by the closed screen.
        assertEquals(info.getString(R.string.channel_unfollow), cardText(info, 0, R.id.group_card_view_textView_follow));
        card(info, 0).findViewById(R.id.group_card_view_fab).performClick();
        Session.idle();
        assertEquals(info.getString(R.string.channel_follow), cardText(info, 0, R.id.group_card_view_textView_follow));
        assertEquals(0, openChats(home).getAdapter().getCount());

        // The place's own admin can't follow its channel.
        Session.switchTo("vet");
        // Vet's chats are fetched before his details open, so the card sees him as the place's
        // admin.
        openChats(Session.startHome());
        info = openInfo(place, PetFriendlyInfoScrolling.class);
        View fab = card(info, 0).findViewById(R.id.group_card_view_fab);
        assertEquals(View.INVISIBLE, fab.getVisibility());
        // performClick still reaches an invisible view, and the admin gets a refusal toast
        // prefixed with the app name.
        fab.performClick();
        assertEquals(info.getString(R.string.app_name) + ": " + info.getString(R.string.channel_no_follow_admin),
                ShadowToast.getTextOfLatestToast());
        // The query still names bea, who has no groups after unfollowing.
        assertEquals(0, Server.get().call("GetChatGroups", asked).getAsJsonArray().size());
    }

    /** A channel of the owner's professional place, kept on the server; answers its id. */
    private static String serverChannel(String ownerId, JsonObject place, String name, String picture) throws Exception {
        // A null picture is added as a JSON null, so the channel has no picture.
        JsonObject channel = new JsonObject();
        channel.addProperty("creatorUserId", ownerId);
        channel.addProperty("name", name);
        channel.addProperty("groupPicture", picture);
        channel.add("petFriendly", place);
        // The answer's id comes back as a string so it can be sent as JoinChannel's groupId.
        return Server.get().call("CreateProfessionalChannel", channel).getAsJsonObject().get("id").getAsString();
    }

    /** A card holder of the place's channels, bound in turn to each position, as a scrolled list recycles it. */
    private static ChannelsAdapter.ViewHolder recycledCard(Activity info, int... positions) {
        RecyclerView channels = (RecyclerView) info.findViewById(R.id.pet_friendly_info_view_channels);
        ChannelsAdapter adapter = (ChannelsAdapter) channels.getAdapter();
        // A single holder of view type 0 is made and bound to each position in turn. The last
        // position wins, and anything a bind fails to reset stays over from the earlier one.
        ChannelsAdapter.ViewHolder holder = adapter.onCreateViewHolder(channels, 0);
        for (int position : positions) {
            adapter.onBindViewHolder(holder, position);
        }
        return holder;
    }

    @Test
    public void recycledChannelCardShowsItsOwnChannel() throws Exception {
        String beaId = ProfessionalTest.account("bea");
        String vetId = ProfessionalTest.account("vet");
        JsonObject owned = Server.get().makeProfessional("vet", "Vet Clinic", PARK.latitude, PARK.longitude, 3);
        // Puppy news gets a small encoded bitmap as its picture, while Kitten news, created next,
        // gets none.
        String puppies = serverChannel(vetId, owned, "Puppy news",
                ImageUtilities.getStringFromBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 90));
        serverChannel(vetId, owned, "Kitten news", null);
        JsonObject follow = new JsonObject();
        follow.addProperty("groupId", puppies);
        follow.addProperty("userId", beaId);
        // Bea follows only Puppy news, and the follow goes to the server directly, not through a
        // screen.
        Server.get().call("JoinChannel", follow);

        // The followed channel's card, recycled for one she does not follow, which has no picture.
        Session.switchTo("bea");
        openChats(Session.startHome());
        PetFriendly place = placeNamed("Vet Clinic");
        // The card bound first to the followed, pictured channel is rebound to the unfollowed one
        // without a picture. The asserts expect the follow label and the default petfriendly
        // drawable, so neither the follow state nor the picture carries over.
        ChannelsAdapter.ViewHolder card = recycledCard(openInfo(place, PetFriendlyInfoScrolling.class), 0, 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.channel_follow), card.textFollow.getText().toString());
        assertEquals(R.drawable.petfriendly, shadowOf(card.cardImage.getDrawable()).getCreatedFromResId());

        // The owner's card, recycled for a channel made on his other phone that this one has not fetched.
        Session.switchTo("vet");
        // Vet's chats are fetched before Bird news is created, so his phone does not know that
        // channel.
        openChats(Session.startHome());
        serverChannel(vetId, owned, "Bird news", null);
        // Binding position 0 and then 2 rebinds the admin's card for the unfetched channel. The
        // asserts expect the button and label visible there, unlike the invisible button on a
        // fetched channel in the previous test.
        card = recycledCard(openInfo(place, PetFriendlyInfoScrolling.class), 0, 2);
        assertEquals(View.VISIBLE, card.fab.getVisibility());
        assertEquals(View.VISIBLE, card.textFollow.getVisibility());
    }

    @Test
    public void authorEditsHisPlaceFromItsDetails() throws Exception {
        placePhone();
        Session.signUp("bea");
        // Bea's place is stored while she is signed in. After the data is cleared, ana adds her
        // own place with the same location.
        PetFriendly hers = addPlace(Home.USER_ID, "Bea's bar", PARK);
        Session.clearAppData();
        Session.signUp("ana");
        PetFriendly mine = addPlace(Home.USER_ID, "Fish bar", PARK);

        // Only the author gets the edit button.
        assertEquals(View.GONE, openInfo(hers, PetFriendlyInfo.class).findViewById(R.id.pet_friendly_info_view_button_edit).getVisibility());
        // Bea's place shows no edit button to ana, checked on the line above; ana's own place
        // shows one.
        PetFriendlyInfo info = openInfo(mine, PetFriendlyInfo.class);
        info.findViewById(R.id.pet_friendly_info_view_button_edit).performClick();
        UpdatePetFriendly update = started(info, UpdatePetFriendly.class);
        // The idle lets the update screen fill its fields from the place before they are read.
        Session.idle();
        EditText title = (EditText) update.findViewById(R.id.update_pet_friendly_view_editText_title);
        Spinner type = (Spinner) update.findViewById(R.id.update_pet_friendly_view_spinner_type);
        assertEquals("Fish bar", title.getText().toString());
        // Stored type 2 shows at spinner position 3.
        assertEquals(3, type.getSelectedItemPosition());

        LatLng moved = new LatLng(40.4172, -3.7036);
        title.setText("Vet corner");
        // Position 5 is expected back from the server as type 4.
        type.setSelection(5);
        Session.type(update, R.id.update_pet_friendly_view_editText_description, "Open on Sundays");
        tapMap((MapView) update.findViewById(R.id.update_pet_friendly_view_map), moved);
        update.findViewById(R.id.update_pet_friendly_view_button_save).performClick();
        Session.idle();

        assertEquals(update.getString(R.string.petfriendly_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(update.isFinishing());
        JsonObject place = null;
        // Both test places are near the park, so the edited one is picked out by the id the server
        // gave when it was added.
        for (JsonElement each : placesAround(Home.USER_ID, PARK)) {
            if (each.getAsJsonObject().get("id").getAsInt() == mine.getId()) {
                place = each.getAsJsonObject();
            }
        }
        // If no id matched, place is still null here, and the asserts throw NullPointerException.
        assertEquals("Vet corner", place.get("title").getAsString());
        assertEquals(4, place.get("type").getAsInt());
        assertEquals("Open on Sundays", place.get("description").getAsString());
        assertEquals(moved.latitude, place.get("latitude").getAsDouble(), 1e-5);
        assertEquals(moved.longitude, place.get("longitude").getAsDouble(), 1e-5);
    }

    /** The update screen, opened from the place's details and closed; answers it weakly held. */
    private static WeakReference<UpdatePetFriendly> openAndClose(PetFriendly place) {
        // The update screen is built from the intent the details screen started, not through
        // started(). The controller then drives its whole lifecycle down to destroy.
        PetFriendlyInfo info = openInfo(place, PetFriendlyInfo.class);
        info.findViewById(R.id.pet_friendly_info_view_button_edit).performClick();
        ActivityController<UpdatePetFriendly> update =
                Robolectric.buildActivity(UpdatePetFriendly.class, shadowOf(info).getNextStartedActivity()).setup();
        Session.idle();
        update.get().finish();
        update.pause().stop().destroy();
        Session.idle();
        // The details screen and the controller are locals of this method. Once it returns, the
        // test itself holds the screen only through this WeakReference.
        return new WeakReference<UpdatePetFriendly>(update.get());
    }

    @Test
    public void closedUpdateScreenIsLetGo() throws Exception {
        placePhone();
        Session.signUp("ana");
        WeakReference<UpdatePetFriendly> closed = openAndClose(addPlace(Home.USER_ID, "Fish bar", PARK));
        // System.gc is only a request, so up to ten rounds are tried, 20 ms apart. The loop stops
        // early once the reference is cleared.
        for (int i = 0; i < 10 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        // A cleared reference shows that nothing still holds the closed update screen.
        assertNull(closed.get());
    }
}
