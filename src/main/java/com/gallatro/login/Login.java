/*
 * Checks the mail and password, then calls the server's Login API on a new client while a progress
 * dialog blocks the screen. On success the account's data goes into Preferences, internal storage
 * and the local database, Home's static user fields are set, friends are fetched one by one, and
 * Home opens as a new task. On failure the server error is shown as text.
 */
package com.gallatro.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gallatro.database.Pet;
import com.gallatro.server.RegistrationRequest;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

import java.text.SimpleDateFormat;

/**
 * Logs into an existing account with its mail and password, brings the account's pets and
 * friends into the local database and opens Home.
 */
public class Login extends Activity {

    private EditText mailEditText;
    private EditText passEditText;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);

        mailEditText = (EditText) findViewById(R.id.login_view_editText_mail);
        passEditText = (EditText) findViewById(R.id.login_view_editText_pass);
        Button loginButton = (Button) findViewById(R.id.login_view_button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToLogin();
            }
        });
    }

    /**
     * Old errors are cleared first, then the checks run in order and only the first failing field
     * gets an error; the password is only checked to be non-empty here.
     */
    private void tryToLogin() {
        mailEditText.setError(null);
        passEditText.setError(null);
        String mail = mailEditText.getText().toString();
        String password = passEditText.getText().toString();

        if (TextUtils.isEmpty(mail)) {
            mailEditText.setError(getString(R.string.error_field_required));
        } else if (!Utilities.isEmailValid(mail)) {
            mailEditText.setError(getString(R.string.error_invalid_email));
        } else if (TextUtils.isEmpty(password)) {
            passEditText.setError(getString(R.string.error_field_required));
        } else {
            login(mail, password);
        }
    }

    private void login(String mail, String password) {
        RegistrationRequest request = new RegistrationRequest();
        request.setMail(mail);
        request.setPassword(password);

        // The dialog is indeterminate and not cancelable, with no cancel listener, so it stays
        // until the callback dismisses it.
        pd = ProgressDialog.show(this, getString(R.string.login_progress_title), getString(R.string.login_progress_text), true, false, null);
        // The session's client; Home makes it again from the same settings.
        Home.mClient = new MobileServiceClient(getString(R.string.server_url), getString(R.string.server_key), getApplicationContext());
        Home.mClient.invokeApi("Login", request, RegistrationRequest.class, new ApiOperationCallback<RegistrationRequest>() {
            @Override
            public void onCompleted(RegistrationRequest user, Exception error, ServiceFilterResponse response) {
                pd.dismiss();
                if (error != null) {
                    // ServerErrorCodes turns the exception's message into a readable text.
                    DialogUtilities.showMessage(getApplicationContext(), getString(R.string.error), ServerErrorCodes.getError(error.getMessage(), getApplicationContext()));
                } else {
                    // storeUser is called before goHome, so its writes are issued before Home
                    // starts.
                    storeUser(user);
                    goHome();
                }
            }
        });
    }

    /**
     * Keeps the account and its map privacy in Preferences, its profile picture in storage, its pets
     * in the local database, and fetches its friends.
     */
    private void storeUser(RegistrationRequest user) {
        Preferences preferences = new Preferences(this);
        preferences.storeUserInPreferences(user.getId(), user.getMail(), user.getNickname(), user.getBirthday(), user.getGender());
        preferences.setLogin();
        // The privacy value the server returns overwrites any value kept on this phone.
        preferences.setMapPrivacy(user.getMapPrivacy());
        if (user.getPicture() != null) {
            // The picture string is turned into a bitmap and saved in JPEG under "profilelarge";
            // when there is no picture, nothing is saved.
            ImageUtilities.saveImageToInternalStorage(ImageUtilities.getBitmapFromString(user.getPicture()), "profilelarge", "jpeg", this);
        }
        // These static fields let other screens, such as StartPetSearch, read the account without
        // going through Preferences.
        Home.USER_ID = user.getId();
        Home.USER_NICKNAME = user.getNickname();

        DBSqlite db = new DBSqlite(this);
        if (user.getPets() != null) {
            for (Pet pet : user.getPets()) {
                // A missing birthday is stored as an empty text; otherwise the date is written as
                // a two-digit day, a two-digit month and a four-digit year, joined by hyphens.
                String birthday = pet.getBirthday() == null ? "" : new SimpleDateFormat("dd-MM-yyyy").format(pet.getBirthday());
                // Each pet is stored with the id and owner the server gave it.
                db.addPet(pet.getId(), pet.getName(), pet.getPetType(), pet.getBreed(), pet.getGender(), birthday, "", String.valueOf(pet.getWeight()), pet.getOwner());
                if (pet.getPetPictureLarge() != null) {
                    // The picture file is keyed by the pet's name.
                    ImageUtilities.savePetImageToInternalStorage(pet.getName(), pet.getPetPictureLarge(), this);
                }
            }
        }
        if (user.getPetFriendly() != null) {
            db.addProfessionalPetFriendly(user.getPetFriendly());
        }
        if (user.getFriends() != null) {
            for (String friend : user.getFriends()) {
                // Friends are fetched one id at a time through Utilities.
                Utilities.getUserInfoFromServerAndStoreFriend(getApplicationContext(), friend, false);
            }
        }
    }

    private void goHome() {
        Intent intent = new Intent(this, Home.class);
        // NEW_TASK with CLEAR_TASK removes Login and any screen below it, so back from Home does
        // not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
