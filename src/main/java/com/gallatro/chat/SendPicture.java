/*
 * Previews a picture chosen for a chat message and sends it to one person or a group. The
 * ChatMessage arrives as the serializable "chatMessage" extra and is filled in step by step. First
 * setUpPicture gives it a random file name with a jpeg extension and starts SetUpPictureTask. The
 * refresh_chat_message broadcast then attaches the Base64 file contents and enables Send.
 * sendMessage stamps the date and sender, posts to a custom API, stores the message locally and
 * triggers a chat refresh. The receiver is registered in onCreate before the picture task starts
 * and removed in onDestroy.
 */
package com.gallatro.chat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.ChatMessage;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.IntentsUtilities;
import com.gallatro.utilities.SetUpPictureTask;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class SendPicture extends AppCompatActivity {

    /**
     * Mutated by every stage: setUpPicture sets the file name and extension, the receiver sets the
     * encoded picture, and sendMessage sets dates and sender before it is sent and stored.
     */
    private ChatMessage mChatMessage;
    private Button mSendButton;
    private ImageView mPictureImageView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_picture_view);

        // Must run first, because the toolbar title and the picture setup both read mChatMessage.
        getExtras();

        setUpToolbar();

        setUpReceivers();

        // Runs before setUpPicture so mSendButton exists and is disabled before any completion
        // broadcast can enable it.
        setUpListeners();

        setUpPicture();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        unregisterReceiver(refreshMessageReceiver);
    }

    private void getExtras() {

        mChatMessage = (ChatMessage) getIntent().getSerializableExtra("chatMessage");
    }

    private void setUpToolbar() {

        // Action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_send_picture);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        String to;

        // A non-null group id marks a group message, so the title shows the group name looked up
        // in the local database; otherwise it shows the single recipient from getTo.
        if (mChatMessage.getGroupId() != null) {
            DBSqlite db = new DBSqlite(getApplicationContext());
            to = db.getGroupName(mChatMessage.getGroupId());
        } else {
            to = mChatMessage.getTo();
        }

        setTitle(getString(R.string.send_picture_to) + " " + to);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setUpReceivers() {

        registerReceiver(refreshMessageReceiver, new IntentFilter("com.gallatro.intent.refresh_chat_message"));
    }

    private void setUpPicture() {

        mPictureImageView = (ImageView) findViewById(R.id.send_picture_view_imageView);
        mProgressBar = (ProgressBar) findViewById(R.id.send_picture_view_progress_bar);

        Uri pictureUri = Uri.parse(mChatMessage.getPictureUri());

        // A random UUID gives each picture its own local file, and the same name and extension are
        // later used by getBase64FromFile to read the saved file back.
        String fileName = UUID.randomUUID().toString();
        String fileExtension = "jpeg";

        // String to be stored in db
        mChatMessage.setFileName(fileName);
        mChatMessage.setFileExtension(fileExtension);

        // Save picture in local storage in a bg task and show new picture
        SetUpPictureTask setUpPictureTask = new SetUpPictureTask();

        // Runs on the thread pool executor in parallel with other AsyncTasks; the view and
        // progress bar are handed over so the task can show the picture itself.
        setUpPictureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext(), mPictureImageView,
                mProgressBar, SetUpPictureTask.CHAT, pictureUri, fileName, fileExtension,
                600, 200000L, false, true);
    }

    private void setUpListeners() {

        // Cancel button
        Button cancelButton = (Button) findViewById(R.id.send_picture_view_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Close activity
                finish();
            }
        });

        mSendButton = (Button) findViewById(R.id.send_picture_view_button_send);
        // Enabled once the picture task has saved the picture and it is set on the message
        mSendButton.setEnabled(false);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                sendMessage();

                // Closes the screen right after sendMessage returns; the server call finishes
                // later in its own callback.
                finish();
            }
        });
    }

    private void sendMessage() {

        final String api;

        // The group id alone picks the endpoint: SendChatMessageToGroup when present,
        // SendChatMessage otherwise.
        if (this.mChatMessage.getGroupId() != null) { // Send to group
            api = "SendChatMessageToGroup";
        } else { // Send message to one person
            api = "SendChatMessage";
        }

        // sendMessage is called from a click handler already on the UI thread, and runOnUiThread
        // then runs the Runnable immediately. The date and sender id are therefore set before the
        // local database insert below.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Set Date
                Calendar cal;
                Date date;

                cal = Calendar.getInstance();
                date = cal.getTime();

                // The pattern gives 24-hour time with millisecond precision; the same instant is
                // stored as text and as a Date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String dateTxt = sdf.format(date);

                mChatMessage.setDateTxt(dateTxt);
                mChatMessage.setDate(date);
                mChatMessage.setFromId(Home.USER_ID);

                // Send message through the Azure custom API
                Home.mClient.invokeApi(api, mChatMessage, ChatMessage.class, new ApiOperationCallback<ChatMessage>() {

                    public void onCompleted(ChatMessage result, Exception exception, ServiceFilterResponse response) {

                        if (exception == null) { // Update the UI to show new message

                            // The action string is used exactly as written; only a receiver
                            // registered for "refresChatHome" will receive this broadcast.
                            Intent intent = new Intent("refresChatHome");
                            // Wrapping the broadcast in a PendingIntent means send can throw
                            // CanceledException, which is caught and printed.
                            PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 985327101, intent, 0);

                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }

                        }
                        else {

                            // A failed send is only logged under the API name as tag; the local
                            // copy added below remains in the database.
                            Log.i(api, exception.toString());
                        }
                    }
                });
            }
        });

        // Add message to local db to be shown in chat
        mChatMessage.setFrom(Home.USER_NICKNAME);

        // The local insert runs whether or not the server call later succeeds, so the chat shows
        // the message at once.
        DBSqlite db = new DBSqlite(getApplicationContext());
        db.addMessageFile(mChatMessage, 0);

        // Google analytics
        Home.getTracker().send(new HitBuilders.EventBuilder().setCategory("Messages").setAction("MessagesNEW").setLabel("sendMessage").build());

        // Show new message in chat
        IntentsUtilities.sendRefreshChatIntent(getApplicationContext());
    }

    private BroadcastReceiver refreshMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Encode and set picture file to message
            setChatMessagePicture();
        }
    };

    private void setChatMessagePicture() {

        // Reads back the file saved under the name and extension set in setUpPicture and encodes
        // it as Base64 for the message body.
        String encodedString = ImageUtilities.getBase64FromFile(getApplicationContext(), mChatMessage.getFileName(), mChatMessage.getFileExtension());

        mChatMessage.setPicture(encodedString);
        // Sending becomes possible only after this point, once the picture is attached.
        mSendButton.setEnabled(true);
    }
}
