package com.gallatro.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gallatro.database.Friend;
import com.gallatro.friends.FriendListAdapter;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.wipet.R;

import java.util.ArrayList;

/**
 * Class that manages new message screen, this screen shows all friends to
 * select one, and send a message to it
 */
public class NewMessage extends ActionBarActivity {

    private ListView friendsList;
    /**
     * Built each time the screen is created.
     */
    public FriendListAdapter listAdapter;
    private static DBSqlite bd;
    private Preferences preferences;

    public static void newInstance(Context context) {

        Intent i = new Intent(context, NewMessage.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_message_view);

        setUpToolbar();

        setUpFriendsList();
    }

    private void setUpToolbar() {

        // Action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_new_message);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle(getString(R.string.title_activity_new_message));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setUpFriendsList() {

        // Created before the click listener is set, because showChatScreen reads preferences.
        bd = new DBSqlite(this);
        preferences = new Preferences(this);

        // Query to get the list of friends, this list is used to show all the friends in screen, when you tap in a
        // friend you will start a chat with it
        final ArrayList<Friend> friendsListData = bd.getAllFriends();
        friendsList = (ListView) findViewById(R.id.new_message_listView_friends);
        listAdapter = new FriendListAdapter(NewMessage.this, friendsListData);
        friendsList.setAdapter(listAdapter);
        friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Get the friend nickname from the list data at the tapped position
                String friendNickname = friendsListData.get(position).getNickname();

                // Start a new chat with this friend
                showChatScreen(friendNickname);
            }
        });

    }

    private void showChatScreen(String friendNickname) {

        // Start a new activity with chat, passing the friend name (to know the conversation) and user nickname (to know current user name)
        Intent i = new Intent(this, ChatWithFriend.class);
        i.putExtra("friendname", friendNickname);
        i.putExtra("nickname", preferences.getUserNickname());
        startActivity(i);

        // Finish this screen
        finish();
    }
}
