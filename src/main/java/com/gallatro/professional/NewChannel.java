/*
 * Lets a professional user create a chat channel with a name and an optional picture. Picking a
 * picture starts a SetUpPictureTask and sets processingPicture, which blocks the Next button until
 * a "picture_processing_finish" broadcast supplies the processed picture string and clears the
 * flag. Next validates the name in tryToCreateChannel. createChannel then builds a ChatGroup tied
 * to the locally stored professional PetFriendly, sends it to the "CreateProfessionalChannel"
 * server API, and closes the screen on success.
 */
package com.gallatro.professional;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.ChatGroup;
import com.gallatro.database.PetFriendly;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DateUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.SetUpPictureTask;
import com.gallatro.utilities.TextUtilities;
import com.gallatro.utilities.WipetServer;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

public class NewChannel extends AppCompatActivity {

    private EditText channelNameEditText;
    private ImageView channelImagePicker;
    /**
     * Holds the processed picture string from the refresh broadcast. It stays null when no picture
     * has been processed, and the channel is then created without a picture.
     */
    private String channelImage;
    private ProgressBar mProgressBar;
    /**
     * True from the moment a picked picture starts processing until the refresh broadcast arrives,
     * and Next does nothing while it is true.
     */
    public boolean processingPicture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_channel_view);
        setUpToolbar();
        setUpUI();
    }

    @Override
    protected void  onStart ()
    {
        super.onStart();
        // The receiver is the only code here that clears processingPicture. Without this
        // registration, a finished picture is never stored and Next stays blocked after a pick.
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
            // Stores the processed picture and re-enables Next. The broadcast must carry extras,
            // because getExtras() returns null otherwise and this line would throw.
            channelImage = intent.getExtras().getString("com.gallatro.extra.picture");
            setProcessingPicture(false);
        }
    };

    private void setUpToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.new_channel_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setUpUI()
    {
        // Captured so the anonymous listener can hand the activity, not itself, to
        // launchPickPicture.
        final NewChannel activity = this;

        channelImagePicker = (ImageView) findViewById(R.id.new_chanel_imageButton_group_image);
        channelImagePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtilities.launchPickPicture(activity);
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.new_channel_progress_bar);

        channelNameEditText = (EditText) findViewById(R.id.new_chat_group_editText_group_name);

        Button buttonNext = (Button) findViewById(R.id.new_chat_group_button_next);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a picked picture is still processing, so a channel is
                // never sent without the picture the user chose.
                if (!processingPicture) {
                    tryToCreateChannel();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            // Picture picked from the gallery
            case ImageUtilities.PICK_PICTURE_REQUEST:
                // Only a successful result for PICK_PICTURE_REQUEST is handled. A cancelled pick
                // leaves the previous picture and the flag as they were.
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    // The flag is set before the task starts so Next is blocked for the whole
                    // processing time. The old picture is cleared from the view while the task
                    // runs.
                    setProcessingPicture(true);
                    channelImagePicker.setImageBitmap(null);
                    new SetUpPictureTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext(), channelImagePicker, mProgressBar, 2, selectedImage, "", "jpeg", 350, 65000L, false, false);
                }
                break;
        }
    }

    private void tryToCreateChannel()
    {
        Boolean cancel = false;

        String channelName = channelNameEditText.getText().toString();

        // Clears any error left from a previous attempt before validating again.
        channelNameEditText.setError(null);

        // The empty check comes first, so only one error is ever shown. For example, "" gets
        // channel_name_empty and never reaches isValidGroupName, while a non-empty name rejected
        // by isValidGroupName gets channel_name_error.
        if (channelName.length() == 0)
        {
            channelNameEditText.setError(getString(R.string.channel_name_empty));

            cancel = true;
        }
        else if (!TextUtilities.isValidGroupName(channelName))
        {
            channelNameEditText.setError(getString(R.string.channel_name_error));

            cancel = true;
        }

        if (!cancel) {
            createChannel(channelName, channelImage);
        }
    }

    private void createChannel(String channelName, String channelImage)
    {
        Preferences preferences = new Preferences(NewChannel.this);
        // The request carries the creator's user id from Preferences, the name, the picture only
        // when one was processed, and the current date text.
        ChatGroup chatGroup = new ChatGroup();
        chatGroup.setCreatorUserId(preferences.getUserId());
        chatGroup.setName(channelName);
        if (channelImage != null) {
            chatGroup.setGroupPicture(channelImage);
        }
        chatGroup.setDateTxt(DateUtilities.getTextDateNow());

        DBSqlite db = new DBSqlite(NewChannel.this);

        PetFriendly petFriendly = db.getProfessionalPetFriendly();
        // A new PetFriendly is built from just the id, author and API key of the locally stored
        // professional record and attached to the channel. The local database must hold that
        // record, or getId() throws.
        PetFriendly petFriendlyInfo = new PetFriendly(petFriendly.getId(), petFriendly.getAuthor(), petFriendly.getApiKey());

        chatGroup.setPetFriendly(petFriendlyInfo);

        // The last two flags make the dialog indeterminate and not cancelable, so Back cannot
        // dismiss it while the request is running. The callback dismisses it first, whatever the
        // outcome.
        final ProgressDialog pd = ProgressDialog.show(NewChannel.this, getString(R.string.creating_channel_dialog_title), getString(R.string.creating_channel_dialog_description), true, false, null);

        final NewChannel activity = this;

        Home.mClient.invokeApi("CreateProfessionalChannel", chatGroup, ChatGroup.class, new ApiOperationCallback<ChatGroup>() {
            @Override
            public void onCompleted(ChatGroup result, Exception exception, ServiceFilterResponse response) {
                pd.dismiss();
                // On failure, the exception message is mapped through ServerErrorCodes to a
                // message for the user. The screen stays open so the user can try again.
                if (exception != null) {
                    String errorMessage = ServerErrorCodes.getError(exception.getMessage(), getApplicationContext());
                    Utilities.showNotifyDialog(activity, errorMessage);
                } else {
                    // On success, chat messages for the current user are requested again through
                    // WipetServer before the activity closes.
                    WipetServer.getChatMessages(getApplicationContext(), preferences.getUserId());
                    finish();
                }
            }
        });
    }

    private void setProcessingPicture(boolean processing)
    {
        processingPicture = processing;
    }
}
