/*
 * Edit screen for the professional account's details: title, description, address, web, mail,
 * phone and picture. The fields are filled from the locally stored professional PetFriendly, and a
 * live counter colours the description length against its 230-character limit. Picking a picture
 * runs a SetUpPictureTask, and processingPicture blocks Save until a "picture_processing_finish"
 * broadcast supplies the processed picture. Save checks the title and description lengths and
 * sends the record to the "UpdateProfessionalPetFriendly" server API. Only after success does it
 * write the record to the local database, store the picture and close.
 */
package com.gallatro.professional;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.PetFriendly;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.SetUpPictureTask;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

public class ProfessionalAccountInfo extends AppCompatActivity {

    private EditText editTextTitle;
    private EditText editTextDescription;
    private EditText editTextAddress;
    private EditText editTextWeb;
    private EditText editTextMail;
    private EditText editTextPhone;
    private ImageView imageViewPicture;
    /**
     * Record loaded in setUpData and read by setUpPicture for its id. updateData loads its own
     * copy instead of using this one.
     */
    private PetFriendly petFriendly;
    /**
     * Processed picture string from the refresh broadcast. It stays null until one arrives, and
     * after that it is sent with the record and saved to local storage once the update succeeds.
     */
    private String pictureSelected;

    private TextView charactersCountTextView;

    /**
     * Both limits are checked on Save against the raw text length. The description counter
     * compares the trimmed length with the same 230.
     */
    private static final int MAX_TITLE_SIZE = 30;
    private static final int MAX_DESCRIPTION_SIZE = 230;

    /**
     * True while a picked picture is being processed, and Save is ignored until the refresh
     * broadcast clears it.
     */
    public boolean processingPicture = false;

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.professional_account_info_view);
        // The order matters. Listeners come before setUpData so the description watcher sees the
        // text loaded from the database and the counter shows its length. setUpData comes before
        // setUpPicture because setUpPicture reads petFriendly's id, and petFriendly is null until
        // setUpData assigns it.
        setUpToolbar();
        setUpListeners();
        setUpData();
        setUpPicture();
    }

    @Override
    protected void  onStart ()
    {
        super.onStart();
        // Without this registration, the flag set when a picture is picked is never cleared and
        // Save stays blocked.
        setUpReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    private void setUpReceivers()
    {
        registerReceiver(mBroadcastReceiverRefreshPicture, new IntentFilter("com.gallatro.intent.picture_processing_finish"));
    }

    private void unregisterReceivers()
    {
        unregisterReceiver(mBroadcastReceiverRefreshPicture);
    }

    private BroadcastReceiver mBroadcastReceiverRefreshPicture = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Stores the processed picture and re-enables Save. The broadcast must carry extras,
            // because getExtras() returns null otherwise and this line would throw.
            pictureSelected = intent.getExtras().getString("com.gallatro.extra.picture");
            setProcessingPicture(false);
        }
    };

    private void setUpToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.professional_account_info_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setUpListeners()
    {
        charactersCountTextView = (TextView) findViewById(R.id.professional_account_info_view_textView_description_size);

        // setUpData later stores this same view as editTextDescription. The watcher updates the
        // counter on every change, including text set by setText.
        EditText weDescription = (EditText)findViewById(R.id.professional_account_info_view_editText_we);

        weDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) {
                setSizeText(s);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Fills the counter with the length of whatever text the view holds now, before any change
        // happens.
        String descriptionText = weDescription.getText().toString();
        setSizeText(descriptionText);

        Button saveButton = (Button) findViewById(R.id.professional_account_info_view_button_save);
        final ProfessionalAccountInfo info = this;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is skipped while a picked picture is still processing, so the record is
                // never sent without it.
                if (!processingPicture) {
                    updateData(info, Home.mClient);
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.professional_account_info_view_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.professional_account_info_view_progress_bar);

    }

    private void setUpPicture()
    {
        imageViewPicture = (ImageView)findViewById(R.id.professional_account_info_view_textView_imageview_profile);

        // Loads the stored picture by the record's id. When none is found, the view keeps the
        // image from its layout.
        Bitmap picture = ImageUtilities.loadProfessionalPetFriendlyImageFromStorage(petFriendly.getId(), getApplicationContext());

        if (picture != null) {
            imageViewPicture.setImageBitmap(picture);
        }

        final ProfessionalAccountInfo info = this;
        imageViewPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtilities.launchPickPicture(info);
            }
        });
    }

    private void setUpData ()
    {
        DBSqlite db = new DBSqlite(ProfessionalAccountInfo.this);
        petFriendly = db.getProfessionalPetFriendly();

        // Title
        String petFriendlyTitle = petFriendly.getTitle();
        editTextTitle = (EditText)findViewById(R.id.professional_account_info_view_editText_title);
        // A null value and the literal text "null" are both treated as empty and leave the field
        // blank. For example, a stored title of "null" is not shown. The other five fields below
        // follow the same rule.
        if ((petFriendlyTitle != null) && !(petFriendlyTitle.equals("null")))
        {
            editTextTitle.setText(petFriendlyTitle);
        }

        // Description
        String petFriendlyDescription = petFriendly.getDescription();
        editTextDescription = (EditText)findViewById(R.id.professional_account_info_view_editText_we);
        if ((petFriendlyDescription != null) && !(petFriendlyDescription.equals("null")))
        {
            editTextDescription.setText(petFriendlyDescription);
        }

        // Address
        String petFriendlyAddress = petFriendly.getAddress();
        editTextAddress = (EditText)findViewById(R.id.professional_account_info_view_editText_address);
        if ((petFriendlyAddress != null) && !(petFriendlyAddress.equals("null")))
        {
            editTextAddress.setText(petFriendlyAddress);
        }

        // Web
        String petFriendlyWeb = petFriendly.getWeb();
        editTextWeb = (EditText)findViewById(R.id.professional_account_info_view_editText_web);
        if ((petFriendlyWeb != null) && !(petFriendlyWeb.equals("null")))
        {
            editTextWeb.setText(petFriendlyWeb);
        }

        // Mail
        String petFriendlyMail = petFriendly.getMail();
        editTextMail = (EditText)findViewById(R.id.professional_account_info_view_editText_mail);
        if ((petFriendlyMail != null) && !(petFriendlyMail.equals("null")))
        {
            editTextMail.setText(petFriendlyMail);
        }

        // Phone
        String petFriendlyPhone = petFriendly.getPhone();
        editTextPhone = (EditText)findViewById(R.id.professional_account_info_view_editText_phone);
        if ((petFriendlyPhone != null) && !(petFriendlyPhone.equals("null")))
        {
            editTextPhone.setText(petFriendlyPhone);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only a successful result for PICK_PICTURE_REQUEST is handled. A cancelled pick keeps the
        // current picture and the flag.
        switch(requestCode) {
            // Picture picked from the gallery
            case ImageUtilities.PICK_PICTURE_REQUEST:
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri selectedImage = imageReturnedIntent.getData();
                    // The flag is set before the task starts so Save is blocked for the whole
                    // processing time. The old picture is cleared from the view meanwhile.
                    setProcessingPicture(true);
                    imageViewPicture.setImageBitmap(null);
                    new SetUpPictureTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext(), imageViewPicture, mProgressBar, 3, selectedImage, "", "jpeg", 350, 65000L, false, false);
                }
                break;
        }
    }

    private void setSizeText (CharSequence s)
    {
        // Counts characters after trimming, so "  abc  " shows 3. The colour is text_size_ok up to
        // 230 and text_size_error from 231 on.
        charactersCountTextView.setText(s.toString().trim().length() + " " + getString(R.string.professional_we_characters));
        if (s.toString().trim().length() <= MAX_DESCRIPTION_SIZE)
        {
            charactersCountTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_size_ok));
        }
        else
        {
            charactersCountTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_size_error));
        }
    }

    private void updateData (final Context context, MobileServiceClient mClient)
    {
        // Clears errors from a previous save attempt before checking again.
        editTextTitle.setError(null);
        editTextDescription.setError(null);

        boolean error = false;
        String petFriendlyTitle = editTextTitle.getText().toString();
        String petFriendlyDescription = editTextDescription.getText().toString();

        String petFriendlyAddress = editTextAddress.getText().toString();

        String petFriendlyWeb = editTextWeb.getText().toString();

        String petFriendlyMail = editTextMail.getText().toString();

        String petFriendlyPhone = editTextPhone.getText().toString();

        final DBSqlite db = new DBSqlite(context);

        // A fresh copy of the stored record is loaded and edited, so fields not shown on this
        // screen keep their stored values. This copy is what gets sent and, on success, written
        // back.
        final PetFriendly petFriendly = db.getProfessionalPetFriendly();

        // The title is set before the checks, but when a check fails the object is neither sent
        // nor saved.
        petFriendly.setTitle(petFriendlyTitle);

        // Both checks always run, so title and description errors can show together. For example,
        // a 31-character title fails and a 30-character one passes.
        if (petFriendlyTitle.length() > MAX_TITLE_SIZE)
        {
            editTextTitle.setError(getString(R.string.error_invalid_professional_name_lenght));
            error = true;
        }

        if (petFriendlyDescription.length() > MAX_DESCRIPTION_SIZE)
        {
            editTextDescription.setError(getString(R.string.error_invalid_professional_description_lenght));
            error = true;
        }

        if (!error)
        {
            petFriendly.setDescription(petFriendlyDescription);
            petFriendly.setAddress(petFriendlyAddress);
            petFriendly.setWeb(petFriendlyWeb);
            petFriendly.setMail(petFriendlyMail);
            petFriendly.setPhone(petFriendlyPhone);
            petFriendly.setAuthor(Home.USER_ID);
            // The picture is replaced only when a new one was processed. Otherwise the record's
            // stored picture goes out unchanged.
            if (pictureSelected != null) {
                petFriendly.setPicture(pictureSelected);
            }

            Class<PetFriendly> petFriendlyClass = PetFriendly.class;

            // The dialog is indeterminate and not cancelable, so Back cannot dismiss it while the
            // request runs. The callback dismisses it first, whatever the outcome.
            final ProgressDialog pd = ProgressDialog.show(context, context.getString(R.string.waiting_dialog_title), context.getString(R.string.waiting_dialog_description), true, false);

            final ProfessionalAccountInfo info = this;
            mClient.invokeApi("UpdateProfessionalPetFriendly", petFriendly, petFriendlyClass, new ApiOperationCallback<PetFriendly>() {
                @Override
                public void onCompleted(PetFriendly result, Exception exception, ServiceFilterResponse response) {
                    pd.dismiss();
                    if (exception != null) {
                        // On failure, a generic error dialog is shown, nothing local changes and
                        // the screen stays open.
                        DialogUtilities.showMessage(context, context.getString(R.string.error), context.getString(R.string.error));
                    } else {
                        // The local row is written from the object that was sent, not from the
                        // server's returned result. The new picture is then saved under the
                        // record's id before the screen closes.
                        db.updateProfessionalPetFriendly(petFriendly);
                        if (pictureSelected != null) {
                            ImageUtilities.savePetFriendlyImageToInternalStorage(petFriendly.getId(), pictureSelected, info);
                        }
                        finish();
                    }
                }
            });
        }
    }

    private void setProcessingPicture(boolean processing)
    {
        processingPicture = processing;
    }
}
