/*
 * Runs the first step of creating a group chat, where the user picks an optional group picture and
 * types a group name. A picked image goes to a background SetUpPictureTask, and the activity waits
 * for a picture_processing_finish broadcast carrying the resulting picture string. The
 * processingPicture flag is set on selection and cleared by that broadcast, and while it is set
 * the Next button does nothing. A valid name opens NewChatGroupSecond with the name and the
 * picture string, and a chat_group_created broadcast later closes this screen.
 */
package com.gallatro.chat;

import android.app.Activity;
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

import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.SetUpPictureTask;
import com.gallatro.utilities.TextUtilities;
import com.gallatro.wipet.R;

public class NewChatGroupFirst extends AppCompatActivity {

    private ImageView mGroupImagePicker;
    private EditText mGroupNameEditText;
    /**
     * Picture string delivered by the processing broadcast; it stays null until one arrives and is
     * forwarded as is, so the second screen then creates the group without a picture.
     */
    private String mGroupImage;
    private ProgressBar mProgressBar;

    /**
     * True from the moment an image is accepted until the refresh broadcast arrives, which keeps
     * tryToShowNextScreen from forwarding a picture that is still being processed.
     */
    public boolean processingPicture = false;

    public static void newInstance(Context context) {

        Intent i = new Intent(context, NewChatGroupFirst.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_chat_group_view);

        setUpToolbar();

        setUpUI();
    }

    @Override
    protected void onStart() {

        super.onStart();

        setUpReceivers();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        unregisterReceivers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only PICK_PICTURE_REQUEST is handled; any other request code falls through with nothing
        // done.
        switch(requestCode) {

            // Get Image from library
            case ImageUtilities.PICK_PICTURE_REQUEST:

                if (resultCode == RESULT_OK) {

                    // The result intent is only read on RESULT_OK, so a cancelled pick leaves the
                    // current picture and the processing flag untouched.
                    Uri selectedImage = imageReturnedIntent.getData();

                    // User has selected a picture, start processing it
                    setProcessingPicture(true);

                    // Clean previous image
                    mGroupImagePicker.setImageBitmap(null);

                    // Kick off a background task to fetch the image and show it in the group picture view
                    SetUpPictureTask setUpPictureTask = new SetUpPictureTask();

                    // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queueing
                    // behind other AsyncTasks on the default serial executor; the view and
                    // progress bar are handed over so the task can update them itself.
                    setUpPictureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext(), mGroupImagePicker, mProgressBar, SetUpPictureTask.GROUP, selectedImage, "", "jpeg", 350, 65000L, false, false);
                }

                break;
        }
    }

    private void setProcessingPicture(boolean processing) {

        processingPicture = processing;
    }

    private void setUpToolbar() {

        // Action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_new_chat_group);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle(getString(R.string.title_activity_new_chat_group));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setUpUI() {

        // Group picture
        mGroupImagePicker = (ImageView) findViewById(R.id.new_chat_group_imageButton_group_image);
        // Holds the activity because `this` inside the anonymous listener refers to the listener,
        // not the activity.
        final Activity ref = this;
        mGroupImagePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtilities.launchPickPicture(ref);
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.new_chat_group_progress_bar);

        // Group name
        mGroupNameEditText = (EditText) findViewById(R.id.new_chat_group_editText_group_name);

        Button buttonNext = (Button) findViewById(R.id.new_chat_group_button_next);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            // A tap while a picture is still processing is silently ignored rather than queued.
            public void onClick(View v) {

                // Try to go to the next activity and create group
                if (!processingPicture) tryToShowNextScreen();
            }
        });
    }

    private void setUpReceivers() {

        // The action strings must match exactly what the senders broadcast, or neither receiver
        // fires; they are registered in onStart and unregistered in onDestroy.
        registerReceiver(broadcastReceiverFinish, new IntentFilter("com.gallatro.intent.chat_group_created"));
        registerReceiver(mBroadcastReceiverRefreshPicture, new IntentFilter("com.gallatro.intent.picture_processing_finish"));
    }

    private void unregisterReceivers() {

        unregisterReceiver(broadcastReceiverFinish);
        unregisterReceiver(mBroadcastReceiverRefreshPicture);
    }

    private BroadcastReceiver mBroadcastReceiverRefreshPicture = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle b = intent.getExtras();

            // Bundle.getString returns null for a missing key, in which case the group image is
            // cleared rather than kept.
            updatePictureSelected(b.getString("com.gallatro.extra.picture"));

            // Processing picture finished
            setProcessingPicture(false);
        }
    };

    private void updatePictureSelected(String pictureSelected) {

        mGroupImage = pictureSelected;
    }

    /**
     * The name is checked in order: an empty name gets the empty-name error, a non-empty name
     * rejected by TextUtilities.isValidGroupName gets the format error, and only a name passing
     * both opens the next screen. This screen stays open behind it.
     */
    private void tryToShowNextScreen() {

        boolean cancel = false;

        String groupName = mGroupNameEditText.getText().toString();

        // Reset errors
        mGroupNameEditText.setError(null);

        // Check if group is empty
        if (groupName.length() == 0) {
            mGroupNameEditText.setError(getString(R.string.group_name_empty));

            cancel = true;
        } else if (!TextUtilities.isValidGroupName(groupName)) {
            // Check if name is correct
            mGroupNameEditText.setError(getString(R.string.group_name_error));

            cancel = true;
        }

        if (!cancel) {
            NewChatGroupSecond.newInstance(this, groupName, mGroupImage);
        }
    }

    private BroadcastReceiver broadcastReceiverFinish = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Closes this screen once the group exists, so backing out of the finished flow does
            // not return to the name step.
            finish();
        }
    };
}
