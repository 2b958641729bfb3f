/*
 * Lists the nicknames to which the app user has sent friend requests. They are read once from the
 * local SQLite store in onCreate and handed to FriendRequestsSendedListAdapter. The toolbar's back
 * arrow finishes the activity. Nothing in this activity reloads the list after onCreate.
 */
package com.gallatro.friends;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.wipet.R;

import java.util.ArrayList;

public class FriendRequestsSended extends ActionBarActivity {
    public FriendRequestsSendedListAdapter listAdapter;
    private ListView requestsList;
    /**
     * Static, so every instance shares one handle, and each onCreate replaces it.
     */
    private static DBSqlite bd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_requests_sended_view);

        // Get a reference to the custom toolbar of this activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_friend_requests_sended);

        // Set the toolbar as the support action bar
        setSupportActionBar(toolbar);

        // Set the up indicator
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        setTitle(getString(R.string.title_activity_friend_requests_sended));

        // Configure the onClickListener for the up action
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bd = new DBSqlite(this);
        Preferences preferences = new Preferences(this);
        // The app user's nickname from Preferences selects the requests this user sent.
        ArrayList<String> requests = bd.getFriendRequestsSended(preferences.getUserNickname());

        requestsList = (ListView) findViewById(R.id.friend_requests_sended_view_listView);
        listAdapter = new FriendRequestsSendedListAdapter(this, requests);
        requestsList.setAdapter(listAdapter);
    }


}
