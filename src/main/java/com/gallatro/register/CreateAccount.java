/*
 * Checks the form's fields, builds a RegistrationRequest with the phone's device id, and sends it
 * to the server's CreateAccount API on a new client while a progress dialog blocks the screen. On
 * success the returned account is stored and Home opens as a new task; on failure the server error
 * is shown as text. Unlike Login, no privacy, picture, pets or friends are stored.
 */
package com.gallatro.register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.gallatro.server.RegistrationRequest;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.settings.Preferences;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

/**
 * Registers a new account (nickname, mail, password, birthday and gender), keeps it in
 * Preferences as the logged-in user and opens Home.
 */
public class CreateAccount extends Activity {

    private EditText nicknameEditText;
    private EditText mailEditText;
    private EditText passEditText;
    private EditText birthdayEditText;
    private Spinner genderSpinner;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_view);

        nicknameEditText = (EditText) findViewById(R.id.create_account_view_editText_nickname);
        mailEditText = (EditText) findViewById(R.id.create_account_view_editText_mail);
        passEditText = (EditText) findViewById(R.id.create_account_view_editText_pass);
        birthdayEditText = (EditText) findViewById(R.id.create_account_view_editText_birthday);
        genderSpinner = (Spinner) findViewById(R.id.create_account_view_spinner_gender);
        // The gender choices come from the gender_options array, and the selected entry's text is
        // what gets sent, not its position.
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this, R.array.gender_options, android.R.layout.simple_spinner_item);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        Button registerButton = (Button) findViewById(R.id.create_account_view_button_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToCreateAccount();
            }
        });
    }

    /**
     * Every field is checked before anything is sent; the first wrong one shows its error.
     */
    private void tryToCreateAccount() {
        // Nickname, mail and birthday are trimmed before the checks and before sending, so
        // surrounding spaces never count; the password is taken as typed, spaces included.
        String nickname = nicknameEditText.getText().toString().trim();
        String mail = mailEditText.getText().toString().trim();
        String password = passEditText.getText().toString();
        String birthday = birthdayEditText.getText().toString().trim();

        if (TextUtils.isEmpty(nickname)) {
            nicknameEditText.setError(getString(R.string.error_field_required));
        } else if (TextUtils.isEmpty(mail)) {
            mailEditText.setError(getString(R.string.error_field_required));
        } else if (!Utilities.isEmailValid(mail)) {
            mailEditText.setError(getString(R.string.error_invalid_email));
        } else if (TextUtils.isEmpty(password) || !Utilities.isPasswordValid(password)) {
            passEditText.setError(getString(R.string.error_invalid_password));
        } else if (!Utilities.isValidDate(birthday)) {
            birthdayEditText.setError(getString(R.string.error_invalid_date));
        } else {
            RegistrationRequest request = new RegistrationRequest();
            request.setNickname(nickname);
            request.setMail(mail);
            request.setPassword(password);
            request.setBirthday(birthday);
            request.setGender(genderSpinner.getSelectedItem().toString());
            // The device id kept in Preferences goes with the new account; Login's request sends
            // only mail and password.
            request.setDeviceId(new Preferences(this).getDeviceId());
            createAccount(request);
        }
    }

    private void createAccount(RegistrationRequest request) {
        // The dialog is indeterminate and not cancelable, so it stays until the server's callback
        // dismisses it.
        pd = ProgressDialog.show(this, getString(R.string.CreateAccount_ProgressDialog_Title), getString(R.string.CreateAccount_ProgressDialog_Text), true, false, null);
        // The session's client; Home makes it again from the same settings.
        Home.mClient = new MobileServiceClient(getString(R.string.server_url), getString(R.string.server_key), getApplicationContext());
        Home.mClient.invokeApi("CreateAccount", request, RegistrationRequest.class, new ApiOperationCallback<RegistrationRequest>() {
            @Override
            public void onCompleted(RegistrationRequest user, Exception error, ServiceFilterResponse response) {
                // The dialog is dismissed before either branch runs, so it goes away on error as
                // well as on success.
                pd.dismiss();
                if (error != null) {
                    // ServerErrorCodes maps the error message to a text shown in a dialog, and the
                    // form keeps its input so the user can try again.
                    DialogUtilities.showMessage(getApplicationContext(), getString(R.string.error), ServerErrorCodes.getError(error.getMessage(), getApplicationContext()));
                } else {
                    Preferences preferences = new Preferences(CreateAccount.this);
                    // The stored fields come from the server's reply, not from the form, so any
                    // value the server changes is what gets kept.
                    preferences.storeUserInPreferences(user.getId(), user.getMail(), user.getNickname(), user.getBirthday(), user.getGender());
                    preferences.setLogin();
                    Intent intent = new Intent(CreateAccount.this, Home.class);
                    // NEW_TASK with CLEAR_TASK drops this screen and any below it, so back from
                    // Home cannot reach the registration form.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
