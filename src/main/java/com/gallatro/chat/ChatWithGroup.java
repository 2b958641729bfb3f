package com.gallatro.chat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.ChatMessage;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.IntentsUtilities;
import com.gallatro.utilities.NotificationUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Class that represents the screen where the chat with a group is.
 */
public class ChatWithGroup extends Chat {

    // True while the activity is in the foreground
    public static boolean isInFront;

    // Instance of the Database Helper
    public DBSqlite bd;

    // ListView to show the messages
    private ListView messagesList;

    // CursorAdapter used to show the messages
    private ChatMessagesAdapter chatMessagesAdapter;

    /**
     * Method used to create an instance of this class and start it.
     * @param context Context used to create the object
     */
    public static void newInstance(Context context, String groupName, String groupId) {

        // Create a preferences instance to get the user nickname
        Preferences preferences = new Preferences(context);

        // Create a new intent to start ChatWithGroup class
        Intent intent = new Intent(context, ChatWithGroup.class);

        // Add the groupName and groupId as extras
        intent.putExtra("groupName", groupName);
        intent.putExtra("groupId", groupId);
        intent.putExtra("nickname", preferences.getUserNickname());

        // Create an instance of the Database Helper
        DBSqlite db = new DBSqlite(context);

        // Check if the group with this ID is a channelGroup, if it is pass a true boolean as extra
        if(db.isChannelGroup(groupId)) {
            // This extra is only put for channel groups, so when it is missing the group is
            // treated as a regular one.
            intent.putExtra("isChannel", true);
        }

        // Start the new activity
        context.startActivity(intent);

    }

    // Life cycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep this order: setUpList reads bd and groupId, so setUpBd and getExtras must run
        // before it, and setUpToolbar needs groupName from the extras.
        super.onCreate(savedInstanceState);

        // Inflate the content view layout for this activity
        setContentView(R.layout.chat_friend);

        // Create an instance of the chats Database Helper
        setUpBd();

        // Get the extras
        getExtras(savedInstanceState);

        // Set up the views of the screen
        setUpToolbar();
        setUpList();
        setUpButtons();
        setUpEditTexts();

        // Delete any pending chat notification
        NotificationUtilities.deleteAllNotifications(getApplicationContext());
    }

    /**
     * onCreate runs once, but onStart runs every time the screen becomes visible again, so
     * notifications that arrived while it was in the background are cleared on return.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Delete any pending chat notification
        NotificationUtilities.deleteAllNotifications(getApplicationContext());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister the receivers to this class
        unregisterReceiver(broadcastReceiverRefresh);
        // These must be the same three receivers that onResume registers.
        unregisterReceiver(broadcastReceiverUserDeleted);
        unregisterReceiver(broadcastReceiverRefreshChat);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu
        if(isChannel) {
            // If the group is a channel group
            getMenuInflater().inflate(R.menu.chat_group_channel_actions, menu);
        } else {
            // If the group is not a channel group
            getMenuInflater().inflate(R.menu.chat_group_actions, menu);
        }

        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        // Items handled here return true; any other item goes to the superclass.
        switch (id) {

            case (R.id.action_group_info):
                showGroupInfo();
                break;

            case (R.id.action_attach_picture):
                pickPicture();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register the receivers to this class
        registerReceiver(broadcastReceiverRefresh, new IntentFilter("chatGroupUpdated"));
        registerReceiver(broadcastReceiverUserDeleted, new IntentFilter("chatGroupAppUserDeleted"));
        registerReceiver(broadcastReceiverRefreshChat, new IntentFilter("com.gallatro.intent.REFRESH_CHAT"));

        // Set the isInFront to true
        isInFront = true;
    }

    /**
     * Clearing isInFront means a new message broadcast only refreshes the list and does not mark
     * messages read while the chat is hidden. The flag is static, so every instance of this screen
     * shares it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Set the isInFront to false
        isInFront = false;
    }

    @Override
    public void onBackPressed() {

        // Call the method to close this chat
        closeChat();

        // closeChat runs before super.onBackPressed finishes the activity, so messages are marked
        // read and ChatsHome is told to refresh while bd is still in use.
        super.onBackPressed();
    }

    // Views initializers and updater

    /**
     * Method used to create an instance of the chats Database Helper.
     */
    private void setUpBd() {

        // Create an instance of the Database Helper
        bd = new DBSqlite(this);

    }

    /**
     * Method used to update the messages list.
     * @param updateHome True if the messages should be marked as read and the ChatsHome updated, false otherwise
     */
    private void updateList(boolean updateHome) {

        // If updateHome is true
        if(updateHome) {

            // Update the read messages and the ChatsHome list
            updateReadMessagesAndHome();
        }

        // Update the messages list cursor
        Cursor cursorUpdate = bd.getChatMessagesCursorFromGroup(groupId);
        // The cursor is queried again so the adapter shows rows written since the last load,
        // including a message just sent.
        chatMessagesAdapter.changeCursor(cursorUpdate);
    }

    /**
     * Method used to set up the chat toolbar.
     */
    private void setUpToolbar() {

        // Get and set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_chat_friend);
        setSupportActionBar(toolbar);

        // Set up the toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle(groupName);

        // Set up listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as a back press: mark the group read, refresh ChatsHome, then close.
                closeChat();
                finish();
            }
        });

    }

    /**
     * Method used to set up the list of messages for this group.
     */
    @SuppressWarnings("all")
    private void setUpList() {

        // Update the group messages as read in the database
        bd.updateReadGroupMessages(groupId);

        // Variables to be populated
        messagesList = (ListView) findViewById(R.id.chat_friend_listView_messages);

        // Set up the transcript mode to normal, to show the last item on a subsequent entry
        messagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // Set stackFromBottom to true to place the new items at the bottom
        messagesList.setStackFromBottom(true);

        // Try to load the friend profile picture from the device and crop it
        Bitmap userImage = ImageUtilities.cropBitmap(ImageUtilities.loadProfileImageFriendFromStorage(friendname, this),
                0);

        // Load the data of the group messages
        Cursor cursor = bd.getChatMessagesCursorFromGroup(groupId);

        // Create an adapter to connect the cursor with the listView to show the messages
        chatMessagesAdapter = new ChatMessagesAdapter(this, cursor, 0, userImage, true);
        messagesList.setAdapter(chatMessagesAdapter);

    }

    // Other methods

    /**
     * Method used to send a new message to the group that this chat belongs to.
     */
    @Override
    public void sendMessage() {

        // Variables to be populated
        final String message = messageEditText.getText().toString();

        // The timestamp is formatted once, so the server request and the local database row carry
        // the same dateTxt string.
        Calendar cal = Calendar.getInstance();
        final Date date = cal.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        final String dateTxt = dateFormat.format(date);

        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Create a preferences instance to get the userId
                Preferences preferences = new Preferences(getApplicationContext());
                String userId = preferences.getUserId();

                // Create a new ChatMessage item
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setFrom(username);
                chatMessage.setFromId(userId);
                chatMessage.setGroupId(groupId);
                chatMessage.setDateTxt(dateTxt);
                chatMessage.setMessage(message);

                // Send the message to the server
                Home.mClient.invokeApi("SendChatMessageToGroup", chatMessage, ChatMessage.class, new ApiOperationCallback<ChatMessage>() {
                    @Override
                    public void onCompleted(ChatMessage result, Exception error, ServiceFilterResponse response) {
                        if(error == null) {

                            // This action must stay spelled exactly as ChatsHome registers it
                            // ("refresChatHome"), or the chats list is not refreshed after a send.
                            Intent intent = new Intent("refresChatHome");
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 985327101,
                                    intent, 0);
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }

                        } else {

                            Log.i("SendChatMessageToGroup", error.toString());

                        }
                    }
                });

                chatMessage.setDate(date);

                // The analytics event is sent for every send, whatever the server result.
                Home.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Messages")
                        .setAction("MessagesNEW")
                        .setLabel("sendMessage")
                        .build());

            }
        });

        // The message is stored locally at once, so it shows in the list even before the server
        // answers. A failure here is only logged, and the field is still cleared and the list
        // still updated.
        try {

            // Create a new instance of the DBSqlite
            DBSqlite dbSqlite = new DBSqlite(this);

            // Add the chatMessage to the database
            dbSqlite.addMessage(username, "", message, dateTxt, 0, groupId, 0);
        } catch (Exception e) {

            // Show in the log the problem
            Log.i(getString(R.string.app_name), "username: " + username + " message: " + message + " dateTxt: " + dateTxt + " groupId: " + groupId);
            e.printStackTrace();
        }

        // Clear the EditText
        messageEditText.setText("");

        // Update the list
        updateList(true);

        // Move the list to the position of the latest sent messages
        messagesList.setSelection(chatMessagesAdapter.getCount()-1);
    }

    /**
     * Method used to show the group info screen.
     */
    private void showGroupInfo() {

        Intent intent = new Intent(this, ChatGroupInfo.class);

        // Add the groupId as extra and the isChannel
        intent.putExtra("groupId", groupId);
        // Passing isChannel lets the info screen match the menu variant used here.
        intent.putExtra("isChannel", isChannel);

        startActivity(intent);
    }

    /**
     * Method used to update the group name of the group shown in this chat.
     */
    private void updateInfo() {

        // Get the new group name
        groupName = bd.getGroupName(groupId);

        setTitle(groupName);

        // false: this refresh comes from a group-info broadcast, so it only reloads the list and
        // does not mark messages read.
        updateList(false);
    }

    /**
     * Marks this group's messages read and asks ChatsHome to reload its unread counts.
     */
    private void updateReadMessagesAndHome() {

        // Update the group messages as read in the database
        bd.updateReadGroupMessages(groupId);

        // Send an intent to refresh the Chats Home messages list
        IntentsUtilities.sendRefreshChatsHomeIntent(getApplicationContext());
    }

    /**
     * Runs when leaving the chat, so messages that arrived while it was open count as read in
     * ChatsHome.
     */
    private void closeChat() {
        // Update the group messages as read in the database
        bd.updateReadGroupMessages(groupId);

        // Send an intent to refresh the Chats Home messages list
        IntentsUtilities.sendRefreshChatsHomeIntent(getApplicationContext());
    }

    // BroadcastReceivers
    /**
     * Receives an intent to refresh the group info and the list.
     */
    private BroadcastReceiver broadcastReceiverRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateInfo();

        }
    };

    /**
     * Receives an intent to close the activity when the AppUser was deleted for a group Chat.
     */
    private BroadcastReceiver broadcastReceiverUserDeleted = new BroadcastReceiver() {
        // Only the chat of the group named in the broadcast closes; deletions for other groups are
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the corresponding group id
            String groupIdFromDeleted = intent.getStringExtra("groupId");

            // Check if the id corresponds to the one being opened in this chat
            if (groupIdFromDeleted.equals(groupId)) {

                // Finish the activity
                finish();

            }
        }
    };

    /**
     * Receives an intent to refresh the messages list when a new message is received.
     */
    private BroadcastReceiver broadcastReceiverRefreshChat = new BroadcastReceiver() {
        // Messages are marked read only while the user can see them; otherwise the list updates
        // and they stay unread.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check if the chat is in front
            if (isInFront) {

                // If it is in front, also mark the messages as read and update the ChatsHome
                updateList(true);
            } else {

                // Otherwise only update the messages list
                updateList(false);
            }
        }
    };
}
