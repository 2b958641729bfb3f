/*
 * Robolectric tests of the pets screens, run against the Server class, which setUp resets along
 * with the app's data so each test starts empty. Most tests sign an account up through Session,
 * seed pets straight on the server with serverAddPet, switch to that account, start Home and open
 * the pets list from the drawer with openPets. A change made through a screen is checked in three
 * places: the JSON the server returns at login (serverPets), the local DBSqlite rows and stored
 * pictures, and the visible list or toast. Picture work finishes in the background, so helpers
 * poll with short sleeps and Session.idle until it is done.
 */
package com.gallatro.pets;

import static com.gallatro.wipet.Session.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallatro.database.Friend;
import com.gallatro.database.Pet;
import com.gallatro.petfriendly.PetFriendlyTest;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.MenuItems;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Session;
import com.gallatro.wipet.Utilities;
import com.google.gson.JsonArray;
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
import java.util.Calendar;

import petserver.Server;

/**
 * My pets: adding one with its picture and birthday, the list, editing, deleting, and a pet's
 * profile opened from its card.
 */
@RunWith(RobolectricTestRunner.class)
public class PetsTest {

    /**
     * Both resets are needed, because a pet left on the server or on the phone would change counts
     * such as the empty list or the 15-pet limit.
     */
    @Before
    public void setUp() {
        Server.reset();
        Session.clearAppData();
    }

    /**
     * Walks the whole add flow: the form is filled, a birthday and two pictures are picked, and
     * saving must reach the server, the local database, picture storage and the open list.
     */
    @Test
    public void addPetWithPictureAndBirthdayIsStoredAndListed() throws Exception {
        Session.signUp("ana");
        Home home = Session.startHome();
        ListView list = openPets(home);
        // With no pets the list has no adapter at all rather than an empty one; the count check
        // after saving relies on one being set then.
        assertNull(list.getAdapter());

        // The pets page's add button launches AddPet, which started then picks up from Home.
        home.findViewById(R.id.pets_home_view_imageButton_add_chat).performClick();
        AddPet screen = started(home, AddPet.class);
        // Position 1 of the type and sex spinners is stored as petType Gato and gender Hembra, as
        // the server assertions below check.
        Session.type(screen, R.id.add_pet_view_editText_name, "Rex");
        ((Spinner) screen.findViewById(R.id.add_pet_view_spinner_pet)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.add_pet_view_spinner_sex)).setSelection(1);
        Session.type(screen, R.id.add_pet_view_editText_breed, "Siames");
        // The weight is typed as text and read back from the database as the float 4.5.
        Session.type(screen, R.id.add_pet_view_editText_weight, "4.5");
        Session.type(screen, R.id.add_pet_view_editText_owner, "Ana");

        // The date button shows a DialogFragment tagged datePicker; idle lets the fragment
        // transaction run before it is looked up.
        screen.findViewById(R.id.add_pet_view_button_pick_date).performClick();
        Session.idle();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog months start at 0, so (2020, 0, 5) is 5 January 2020, which the field
        // shows day first with a one-based month as 5-1-2020.
        dialog.updateDate(2020, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.idle();
        assertEquals("5-1-2020", text(screen, R.id.add_pet_view_editText_date));

        // The picture button must start a picker for result with request code 100; pickPicture
        // answers with that same code.
        screen.findViewById(R.id.add_pet_view_imageButton_profile_icon).performClick();
        assertEquals(100, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        // Two picks in a row check that a second picture is accepted after the first has been
        // processed; the saved large picture is asserted at 210 pixels wide.
        pickPicture(screen, 700, 500);
        pickPicture(screen, 300, 500);

        screen.findViewById(R.id.add_pet_view_button_save).performClick();
        Session.idle();

        // The first pet in the login reply is the one just added, since the account started with
        // none.
        JsonObject stored = serverPets("ana").get(0).getAsJsonObject();
        assertEquals("Rex", stored.get("name").getAsString());
        assertEquals("Gato", stored.get("petType").getAsString());
        assertEquals("Hembra", stored.get("gender").getAsString());
        assertEquals(210, ImageUtilities.getBitmapFromString(stored.get("petPictureLarge").getAsString()).getWidth());
        // The local row must carry the id the server gave, so later edits and deletes address the
        // same pet.
        Pet pet = new DBSqlite(home).getPetbyName("Rex");
        assertEquals(stored.get("id").getAsString(), pet.getId());
        assertEquals(4.5f, pet.getWeight(), 0.001f);
        // Only year and day are checked here; the month was already covered by the date field's
        // text.
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(pet.getBirthday());
        assertEquals(2020, birthday.get(Calendar.YEAR));
        assertEquals(5, birthday.get(Calendar.DAY_OF_MONTH));
        // The picture is also kept on the phone under the pet's name.
        assertNotNull(ImageUtilities.loadPetPictureFromStorage("Rex", home));
        assertTrue(screen.isFinishing());
        assertEquals("OK: Your pet has been added", ShadowToast.getTextOfLatestToast());

        // This is the list opened before AddPet started, so it must have been refreshed in place
        // when the screen finished.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Rex", ((Pet) list.getAdapter().getItem(0)).getName());
        // The row's icon loads in the background; rowPictureWidth waits for it to reach 210
        // pixels.
        assertEquals(210, rowPictureWidth(list, 210));
    }

    /**
     * Reaches AddPet through the notice shown to users without a pet, then saves with an empty
     * name and an owner holding slashes and dots; both fields must be flagged and nothing may be
     * stored.
     */
    @Test
    public void noPetDialogLeadsToAddingAndAMissingNameIsRefusedWithNothingSent() throws Exception {
        Session.signUp("ana");
        Home home = Session.startHome();
        DialogUtilities.showAddPetDialogFriends(home);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice's add button must close it before AddPet opens.
        notice.findViewById(R.id.add_pet_dialog_notice_view_button_add).performClick();
        assertFalse(notice.isShowing());
        AddPet screen = started(home, AddPet.class);

        Session.type(screen, R.id.add_pet_view_editText_breed, "Siames");
        Session.type(screen, R.id.add_pet_view_editText_owner, "Ana/../x");
        screen.findViewById(R.id.add_pet_view_button_save).performClick();
        Session.idle();

        EditText name = (EditText) screen.findViewById(R.id.add_pet_view_editText_name);
        assertEquals("This field is required", name.getError().toString());
        assertEquals("This owner is not valid",
                ((EditText) screen.findViewById(R.id.add_pet_view_editText_owner)).getError().toString());
        // The notice is still the latest dialog, so the refused save showed no new dialog.
        assertSame(notice, ShadowDialog.getLatestDialog());
        assertEquals(0, serverPets("ana").size());
        // Neither the server nor Utilities.hasPet may see a pet, and the form stays open for
        // correction.
        assertFalse(Utilities.hasPet(home));
        assertFalse(screen.isFinishing());
    }

    /**
     * Renames an existing pet from the list and changes its breed; the server record keeps its id
     * and picture while the local row and stored picture move to the new name.
     */
    @Test
    public void editRenamesThePetAndKeepsItsPicture() throws Exception {
        Session.signUp("ana");
        // serverAddPet sets breed Beagle and type Otro, which shows as spinner position 2 in
        // PetData.
        String id = serverAddPet("ana", "Rex", picture());
        Session.switchTo("ana");
        Home home = Session.startHome();
        ListView list = openPets(home);
        // Clicking a row opens PetData for that pet.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PetData screen = started(home, PetData.class);
        assertEquals("Rex", text(screen, R.id.pet_data_view_textView_name_title));
        assertEquals("Beagle", text(screen, R.id.pet_data_view_editText_breed));
        assertEquals(2, ((Spinner) screen.findViewById(R.id.pet_data_view_spinner_pet)).getSelectedItemPosition());

        Session.type(screen, R.id.pet_data_view_editText_name, "Max");
        Session.type(screen, R.id.pet_data_view_editText_breed, "Basset");
        screen.findViewById(R.id.pet_data_view_button_save).performClick();
        Session.idle();

        JsonObject stored = serverPets("ana").get(0).getAsJsonObject();
        // The same id means the pet was updated, not deleted and added again.
        assertEquals(id, stored.get("id").getAsString());
        assertEquals("Max", stored.get("name").getAsString());
        assertEquals("Basset", stored.get("breed").getAsString());
        assertTrue(stored.has("petPictureLarge"));
        DBSqlite db = new DBSqlite(home);
        // The old name must be gone locally, or a rename would leave two rows.
        assertFalse(db.exitsPet("Rex"));
        assertEquals("Basset", db.getPetbyName("Max").getBreed());
        // The stored picture follows the rename, since pictures are kept by pet name.
        assertNotNull(ImageUtilities.loadPetPictureFromStorage("Max", home));
        // The list already open in Home shows the new name without being reopened.
        assertEquals("Max", ((Pet) list.getAdapter().getItem(0)).getName());
    }

    /**
     * Edits a pet whose local sex column is null and saves after the screen is recreated; opening
     * PetData for a name with no local pet must also get through setup.
     */
    @Test
    public void editTakesAPetWithoutGenderOrAnUnknownNameAndStillSavesAfterRotation() throws Exception {
        Session.signUp("ana");
        serverAddPet("ana", "Rex", null);
        Session.switchTo("ana");
        Home home = Session.startHome();
        // Clearing sex straight in the Pets table gives a row with no sex, for which the sex
        // spinner falls back to position 0.
        new DBSqlite(home).getWritableDatabase().execSQL("UPDATE Pets SET sex = NULL");
        ActivityController<PetData> edit = Robolectric.buildActivity(PetData.class,
                new Intent(home, PetData.class).putExtra(PetData.EXTRA_PET_NAME, "Rex")).setup();
        assertEquals(0, ((Spinner) edit.get().findViewById(R.id.pet_data_view_spinner_sex)).getSelectedItemPosition());

        // recreate destroys and rebuilds the activity as a rotation would; typing and saving then
        // go to the new instance from edit.get().
        edit.recreate();
        Session.type(edit.get(), R.id.pet_data_view_editText_breed, "Basset");
        edit.get().findViewById(R.id.pet_data_view_button_save).performClick();
        Session.idle();
        assertEquals("Basset", serverPets("ana").get(0).getAsJsonObject().get("breed").getAsString());

        // With no pet named Nobody, setup still completes and the type spinner stays at position
        // 0.
        PetData unknown = Robolectric.buildActivity(PetData.class,
                new Intent(home, PetData.class).putExtra(PetData.EXTRA_PET_NAME, "Nobody")).setup().get();
        assertEquals(0, ((Spinner) unknown.findViewById(R.id.pet_data_view_spinner_pet)).getSelectedItemPosition());
    }

    /**
     * Rex is deleted on the server behind the app's back, so the app's own delete is refused with
     * the no-pet error.
     */
    @Test
    public void aDeleteRefusedAfterTheUserLeftThePetsIsStillReported() throws Exception {
        Session.signUp("ana");
        serverAddPet("ana", "Rex", null);
        serverAddPet("ana", "Luna", null);
        Session.switchTo("ana");
        Home home = Session.startHome();
        ListView list = openPets(home);
        // Same body the app sends for DeletePet: the account id plus the pet name.
        JsonObject other = new JsonObject();
        other.addProperty("accountsId", Session.serverLogin("ana").get("id").getAsString());
        other.addProperty("name", "Rex");
        Server.get().call("DeletePet", other);

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No idle runs between the confirm and the drawer switch, so the pets page is left before
        // pending work runs; the refusal must still be reported as a toast.
        PetFriendlyTest.openDrawerRow(home, MenuItems.SETTINGS_SCREEN_POSITION);
        assertEquals("Error: " + home.getString(R.string.server_error_no_pet), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Deleting one of two pets works; deleting the one left is refused with a toast and changes
     * nothing.
     */
    @Test
    public void deleteRemovesThePetButNeverTheLastOne() throws Exception {
        Session.signUp("ana");
        serverAddPet("ana", "Rex", null);
        serverAddPet("ana", "Luna", null);
        Session.switchTo("ana");
        ListView list = openPets(Session.startHome());

        // Row 0 removes Rex, leaving Luna on the server, in the list and in the local database.
        longPressAndConfirm(list, 0);
        assertEquals(1, serverPets("ana").size());
        assertEquals("Luna", serverPets("ana").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(new DBSqlite(RuntimeEnvironment.getApplication()).exitsPet("Rex"));

        // Row 0 is now Luna, the only pet; the refusal leaves one pet on the server and one row in
        // the list.
        longPressAndConfirm(list, 0);
        assertEquals("Error: You must keep at least one pet", ShadowToast.getTextOfLatestToast());
        assertEquals(1, serverPets("ana").size());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aSixteenthPetIsRefused() throws Exception {
        Session.signUp("ana");
        // Fifteen pets are seeded, the limit the toast names.
        for (int i = 0; i < 15; i++) {
            serverAddPet("ana", "Pet" + i, null);
        }
        Session.switchTo("ana");
        Home home = Session.startHome();
        openPets(home);
        home.findViewById(R.id.pets_home_view_imageButton_add_chat).performClick();
        assertEquals("Wipet: You cannot have more than 15 pets", ShadowToast.getTextOfLatestToast());
        // Nothing may be started from Home when the limit is hit.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * A friend's pet card shows the age and opens PetInfo; a card rebound to a pet without a
     * picture must keep the placeholder even when a load for the previous pet finishes later.
     */
    @Test
    public void petCardOpensThePetProfile() throws Exception {
        Session.signUp("bob");
        // Born three years and two days ago, so the age sits inside the third year and reads 3
        // years rather than falling on the boundary.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -3);
        born.add(Calendar.DAY_OF_MONTH, -2);
        serverAddPet("bob", "Luna", picture(), born.getTime());
        // bob's data is cleared from the phone, so ana learns bob and his pets only from the
        // server.
        Session.clearAppData();
        Session.signUp("ana");
        Home home = Session.startHome();
        Utilities.getUserInfoFromServerAndStoreFriend(home, "bob", false);
        Session.idle();
        DBSqlite db = new DBSqlite(home);
        Friend bob = db.getFriendByNickname("bob");
        ArrayList<Pet> pets = db.getPetsFromFriend(bob);

        // The adapter is driven by hand: a RecyclerView serves as parent, then one view holder is
        // created and bound.
        RecyclerView cards = new RecyclerView(home);
        cards.setLayoutManager(new LinearLayoutManager(home, LinearLayoutManager.HORIZONTAL, false));
        PetCardAdapter adapter = new PetCardAdapter(home, "bob", pets);
        RecyclerView.ViewHolder card = adapter.onCreateViewHolder(cards, 0);
        adapter.onBindViewHolder((PetCardAdapter.ViewHolder) card, 0);
        assertEquals("3 years", ((TextView) card.itemView.findViewById(R.id.pet_card_view_textView_age)).getText().toString());
        card.itemView.findViewById(R.id.pet_cardview).performClick();
        PetInfo info = started(home, PetInfo.class);

        assertEquals("Luna", text(info, R.id.pet_info_view_textView_pet_name));
        // Otro, Beagle and the male icon come from serverAddPet's fixed type, breed and Macho
        // gender.
        assertEquals("Otro", text(info, R.id.pet_info_view_textView_pet_type));
        assertEquals("3 years", text(info, R.id.pet_info_view_textView_description_1));
        assertEquals("Beagle", text(info, R.id.pet_info_view_textView_description_2));
        ImageView sex = (ImageView) info.findViewById(R.id.pet_info_view_imageView_sex);
        assertEquals(R.drawable.ic_male_white, shadowOf(sex.getDrawable()).getCreatedFromResId());
        ImageView picture = (ImageView) info.findViewById(R.id.pet_info_view_imageView_picture_pet);
        // Waits up to 200 rounds of 10 ms, about 2 seconds, for the 60-pixel-wide bitmap made by
        // picture().
        for (int i = 0; i < 200 && !(picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 60); i++) {
            Thread.sleep(10);
            Session.idle();
        }
        assertEquals(60, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        // The card is recycled for a pet without picture before Luna's picture has loaded.
        pets.add(0, new Pet());
        pets.get(0).setName("Kit");
        // Position 1 is now Luna, so the holder starts a load for her picture and is then bound at
        // once to Kit at position 0.
        adapter.onBindViewHolder((PetCardAdapter.ViewHolder) card, 1);
        adapter.onBindViewHolder((PetCardAdapter.ViewHolder) card, 0);
        // A fixed 50 rounds of 10 ms give Luna's load time to finish; the card must still show the
        // no-image placeholder afterwards.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            Session.idle();
        }
        ImageView cardImage = ((PetCardAdapter.ViewHolder) card).cardImage;
        assertEquals(R.drawable.no_image_large, shadowOf(cardImage.getDrawable()).getCreatedFromResId());
    }

    /* ---- helpers ---- */

    private static ListView openPets(Home home) {
        // Opens the pets page from its drawer row, runs pending work so the fragment is added, and
        // checks that the fragment tagged pets is a PetsHome before returning its list.
        ListView drawer = (ListView) home.findViewById(R.id.home_view_drawer_list);
        int pos = MenuItems.PET_DATA_SCREEN_POSITION;
        // performItemClick needs a row view, so one is built from the drawer's adapter for the
        // same position.
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
        Session.idle();
        // The framework fragment manager is searched here, not the support one.
        assertTrue(home.getFragmentManager().findFragmentByTag("pets") instanceof PetsHome);
        return (ListView) home.findViewById(R.id.pets_home_list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void longPressAndConfirm(ListView list, int row) {
        // The long-click listener is called directly, then the positive button of the dialog it
        // showed is pressed and pending work is run.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.idle();
    }

    /** The width of the picture the first row shows, once its loading is done. */
    private static int rowPictureWidth(ListView list, int expected) throws InterruptedException {
        // The row view is built once and its icon polled; the drawable must be a BitmapDrawable
        // from the start or the cast fails.
        ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.friens_list_item_icon);
        // Up to 200 rounds of 10 ms; the width is returned even if it never reaches expected, so
        // the caller's assertion reports the real value.
        for (int i = 0; i < 200 && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() != expected; i++) {
            Thread.sleep(10);
            Session.idle();
        }
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
    }

    private static void pickPicture(PetChange screen, int width, int height) throws InterruptedException {
        // The result goes straight to the screen with request code 100, the code its picture
        // button uses.
        screen.onActivityResult(100, Activity.RESULT_OK, Session.pickedPicture(width, height));
        // Waits up to about 2 seconds while processingPicture is true, then asserts it cleared.
        for (int i = 0; i < 200 && screen.processingPicture; i++) {
            Thread.sleep(10);
            Session.idle();
        }
        assertFalse(screen.processingPicture);
    }

    private static String picture() {
        // A 60 by 40 bitmap of one colour; tests check the width 60 after it comes back from the
        // server.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        return ImageUtilities.getStringFromBitmap(photo, 90);
    }

    private static JsonArray serverPets(String nickname) throws Exception {
        // Logs in and reads the pets array from the reply, so the server's list is seen, not the
        // phone's.
        return Session.serverLogin(nickname).getAsJsonArray("pets");
    }

    private static String serverAddPet(String nickname, String name, String picture) throws Exception {
        return serverAddPet(nickname, name, picture, null);
    }

    /** A pet added on the account's other phone. */
    private static String serverAddPet(String nickname, String name, String picture, java.util.Date birthday) throws Exception {
        // Fixed fields the tests rely on: Macho, Otro, Beagle, weight 12.0 and an empty owner.
        JsonObject pet = new JsonObject();
        pet.addProperty("accountsId", Session.serverLogin(nickname).get("id").getAsString());
        pet.addProperty("name", name);
        pet.addProperty("gender", "Macho");
        pet.addProperty("petType", "Otro");
        pet.addProperty("breed", "Beagle");
        pet.addProperty("weight", 12.0);
        pet.addProperty("owner", "");
        if (birthday != null) {
            // The birthday is sent as Server.dateText of its milliseconds and left out entirely
            // when null.
            pet.addProperty("birthday", Server.dateText(birthday.getTime()));
        }
        if (picture != null) {
            pet.addProperty("petPictureLarge", picture);
        }
        // Returns the id the server assigned.
        return Server.get().call("AddPetV2", pet).getAsJsonObject().get("id").getAsString();
    }
}
