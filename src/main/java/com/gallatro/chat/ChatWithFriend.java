/*
 * Runs the one-to-one chat screen: messages come from the local SQLite database as a cursor bound
 * to ChatMessagesAdapter. Sending writes the message locally at once and posts it to the server
 * through the mobile service client. A REFRESH_CHAT broadcast reloads the cursor. closeChat marks
 * the friend's messages read and tells the home chats list to refresh. It runs on back, on the
 * toolbar arrow and on refreshes while the screen is visible, which the static isInFront flag
 * tracks.
 */
package com.gallatro.chat;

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
import com.gallatro.settings.Codes;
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
 * The screen of the chat with one friend (extras friendname and nickname).
 */
public class ChatWithFriend extends Chat {

    // True while the activity is in the foreground
    public static boolean isInFront;

    /**
     * Created in onCreate before the setUp calls, which all read from it.
     */
    private DBSqlite bd;
    private ListView messagesList;
    private ChatMessagesAdapter chatMessagesAdapter;

    public static void newInstance(Context context, String friendNickname) {
        Intent intent = new Intent(context, ChatWithFriend.class);
        intent.putExtra("friendname", friendNickname);
        intent.putExtra("nickname", new Preferences(context).getUserNickname());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_friend);
        bd = new DBSqlite(this);
        // The setUp calls below read friendname, so they must follow this call.
        getExtras(savedInstanceState);

        setUpToolbar();
        setUpList();
        setUpButtons();
        setUpEditTexts();

        // Registered here and unregistered in onDestroy, so refreshes still arrive while paused;
        // isInFront then keeps them from marking messages read.
        registerReceiver(broadcastReceiverRefreshChat, new IntentFilter(Codes.REFRESH_CHAT));
        NotificationUtilities.deleteAllNotifications(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiverRefreshChat);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static, so it describes whichever instance was last resumed or paused, not this one
        // alone.
        isInFront = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInFront = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_friend_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_attach_picture) {
            pickPicture();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Read state is saved and the home list told to refresh before super finishes the
        // activity.
        closeChat();
        super.onBackPressed();
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_chat_friend);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle(friendname);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeChat();
                finish();
            }
        });
    }

    private void setUpList() {
        // Marks messages read before the cursor is loaded, so the screen opens with them already
        // counted as read.
        bd.updateReadFriendMessages(friendname);
        messagesList = (ListView) findViewById(R.id.chat_friend_listView_messages);
        // Normal transcript mode follows new rows only when the last row is already visible, and
        // stacking from the bottom keeps the newest message at the bottom.
        messagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messagesList.setStackFromBottom(true);
        Bitmap friendImage = ImageUtilities.cropBitmap(ImageUtilities.loadProfileImageFriendFromStorage(friendname, this), 0);
        // isGroup is false, so the adapter never shows sender names here.
        chatMessagesAdapter = new ChatMessagesAdapter(this, bd.getChatMessagesCursorFromUser(friendname), 0, friendImage, false);
        messagesList.setAdapter(chatMessagesAdapter);
    }

    private void updateList(boolean markRead) {
        if (markRead) {
            closeChat();
        }
        Cursor cursor = bd.getChatMessagesCursorFromUser(friendname);
        // changeCursor closes the old cursor, so each refresh does not leak the previous query.
        chatMessagesAdapter.changeCursor(cursor);
    }

    /**
     * Sends the text to the friend (SendChatMessage) and keeps it locally at once, so it shows
     * before the server answers.
     */
    @Override
    public void sendMessage() {
        final String message = messageEditText.getText().toString();
        Date date = Calendar.getInstance().getTime();
        // Millisecond text in the device's default time zone; the same instant is kept as a Date
        // below.
        String dateTxt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setFrom(username);
        chatMessage.setFromId(new Preferences(getApplicationContext()).getUserId());
        chatMessage.setTo(friendname);
        chatMessage.setDateTxt(dateTxt);
        chatMessage.setMessage(message);
        chatMessage.setDate(date);

        // The call is asynchronous: on success only the home chats list is refreshed, and on
        // failure the error is just logged. The local copy below is written either way, so a
        // failed send still appears in the chat.
        Home.mClient.invokeApi("SendChatMessage", chatMessage, ChatMessage.class, new ApiOperationCallback<ChatMessage>() {
            @Override
            public void onCompleted(ChatMessage result, Exception error, ServiceFilterResponse response) {
                if (error == null) {
                    IntentsUtilities.sendRefreshChatsHomeIntent(getApplicationContext());
                } else {
                    Log.i("SendChatMessage", error.toString());
                }
            }
        });

        Home.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Messages")
                .setAction("MessagesNEW")
                .setLabel("sendMessage")
                .build());

        bd.addMessage(username, friendname, message, dateTxt, 0, "", 0);
        messageEditText.setText("");
        // Passing true also marks the friend's messages read, since the user is clearly in the
        // chat.
        updateList(true);
        // Moves to the last row so the message just added is in view, whatever the transcript mode
        // would do.
        messagesList.setSelection(chatMessagesAdapter.getCount() - 1);
    }

    /**
     * The friend's messages count as read once the chat is left or refreshed in front.
     */
    private void closeChat() {
        bd.updateReadFriendMessages(friendname);
        IntentsUtilities.sendRefreshChatsHomeIntent(getApplicationContext());
    }

    private BroadcastReceiver broadcastReceiverRefreshChat = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages are marked read only when this screen is in front; otherwise the list is
            // just reloaded.
            updateList(isInFront);
        }
    };
}
