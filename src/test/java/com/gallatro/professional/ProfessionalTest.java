package com.gallatro.professional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.gallatro.database.PetFriendly;
import com.gallatro.petfriendly.PetFriendlyTest;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.ImageUtilities;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import petserver.Server;

/**
 * The professional account: its home with the channels and account tabs, new channels, the place's
 * information, location and channel mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfessionalTest {

    private Application app;

    @Before
    public void setUp() {
        Server.reset();
        Session.clearAppData();
        app = RuntimeEnvironment.getApplication();
    }

    /** The operator makes the account professional; the app learns it at the next login. */
    private static void professional(String nickname, String title, double latitude, double longitude) throws Exception {
        Session.signUp(nickname);
        Server.get().makeProfessional(nickname, title, latitude, longitude, 2);
        Session.switchTo(nickname);
    }

    private static JsonObject serverPlace(String nickname) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("mail", nickname + "@pets.org");
        body.addProperty("password", Session.PASSWORD);
        return Server.get().call("Login", body).getAsJsonObject().getAsJsonObject("petFriendly");
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void accountInfoIsSavedWithItsPicture() throws Exception {
        professional("vet", "Vet Clinic", 40.4168, -3.7038);
        ProfessionalAccountInfo info = open(ProfessionalAccountInfo.class);
        EditText title = (EditText) info.findViewById(R.id.professional_account_info_view_editText_title);
        assertEquals("Vet Clinic", title.getText().toString());

        // The description is counted as it is typed; over 230 characters it is refused.
        TextView count = (TextView) info.findViewById(R.id.professional_account_info_view_textView_description_size);
        char[] tooLong = new char[231];
        java.util.Arrays.fill(tooLong, 'a');
        Session.type(info, R.id.professional_account_info_view_editText_we, new String(tooLong));
        assertEquals("231 " + info.getString(R.string.professional_we_characters), count.getText().toString());
        assertEquals(info.getColor(R.color.text_size_error), count.getCurrentTextColor());
        info.findViewById(R.id.professional_account_info_view_button_save).performClick();
        Session.idle();
        assertFalse(info.isFinishing());
        assertFalse(serverPlace("vet").has("description"));

        Session.type(info, R.id.professional_account_info_view_editText_title, "Vet Centre");
        Session.type(info, R.id.professional_account_info_view_editText_we, "Dogs and cats");
        assertEquals(info.getColor(R.color.text_size_ok), count.getCurrentTextColor());
        Session.type(info, R.id.professional_account_info_view_editText_address, "Main St 1");
        Session.type(info, R.id.professional_account_info_view_editText_web, "vet.example");
        Session.type(info, R.id.professional_account_info_view_editText_mail, "vet@pets.org");
        Session.type(info, R.id.professional_account_info_view_editText_phone, "555 123");

        info.findViewById(R.id.professional_account_info_view_textView_imageview_profile).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(700, 500, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/9");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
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
        assertEquals(350, ImageUtilities.getBitmapFromString(place.get("picture").getAsString()).getWidth());
        PetFriendly stored = new DBSqlite(app).getProfessionalPetFriendly();
        assertEquals("Vet Centre", stored.getTitle());
        assertEquals("Dogs and cats", stored.getDescription());
        assertNotNull(ImageUtilities.loadProfessionalPetFriendlyImageFromStorage(stored.getId(), app));
    }

    @Test
    public void locationIsSavedFromAMapTap() throws Exception {
        PetFriendlyTest.placePhone();
        professional("vet", "Vet Clinic", 0, 0);
        ProfessionalLocationInfo location = open(ProfessionalLocationInfo.class);
        Session.idle();
        LatLng spot = new LatLng(40.4171, -3.7035);
        PetFriendlyTest.tapMap((MapView) location.findViewById(R.id.professional_location_info_view_mapView_map), spot);

        location.findViewById(R.id.professional_location_info_view_button_save).performClick();
        Session.idle();

        assertTrue(location.isFinishing());
        JsonObject place = serverPlace("vet");
        assertEquals(spot.latitude, place.get("latitude").getAsDouble(), 1e-5);
        assertEquals(spot.longitude, place.get("longitude").getAsDouble(), 1e-5);
        assertEquals("Vet Clinic", place.get("title").getAsString());
        PetFriendly stored = new DBSqlite(app).getProfessionalPetFriendly();
        assertEquals(spot.latitude, stored.getLatitude(), 1e-5);
        assertEquals(spot.longitude, stored.getLongitude(), 1e-5);
    }
}
