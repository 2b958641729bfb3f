/*
 * Shows the friend requests the app user has received, read from the local SQLite store and drawn
 * in a list by FriendRequestsReceivedListAdapter. onCreate sets up the toolbar, registers a
 * receiver for the "refreshFriendRequests" broadcast, and loads the requests addressed to the
 * nickname stored in Preferences. The list adapter sends that broadcast after accepting or
 * rejecting a request, and each one makes updateList read the store again. The receiver stays
 * registered from onCreate until onDestroy, so refreshes also arrive while the activity is in the
 * background.
 */
package com.gallatro.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gallatro.database.Friend;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.wipet.R;

import java.util.ArrayList;

public class FriendRequestsReceived extends ActionBarActivity {
    public FriendRequestsReceivedListAdapter listAdapter;
    private ListView requestsList;
    /**
     * Static, so every instance shares one handle, and each onCreate replaces it.
     */
    private static DBSqlite bd;
    private String userNickname;
    private RelativeLayout layout;

    BroadcastReceiver broadcastReceiverRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_requests_received_view);

        // Get a reference to the custom toolbar of this activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_friend_requests_received);

        // Set the toolbar as the support action bar
        setSupportActionBar(toolbar);

        // Set the up indicator
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        setTitle(getString(R.string.title_activity_friend_requests_received));

        // Configure the onClickListener for the up action
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The receiver is registered before bd and listAdapter are assigned, which is why
        // updateList checks both for null before reloading.
        registerReceiver(broadcastReceiverRefresh, new IntentFilter("refreshFriendRequests"));

        bd = new DBSqlite(this);
        Preferences preferences = new Preferences(this);
        userNickname = preferences.getUserNickname();

        ArrayList<Friend> friends = bd.getFriendRequestsReceived(userNickname);


        layout = (RelativeLayout) findViewById(R.id.friend_requests_received_view);

        requestsList = (ListView) findViewById(R.id.friend_requests_received_view_list);
        listAdapter = new FriendRequestsReceivedListAdapter(this, friends);
        requestsList.setAdapter(listAdapter);
    }

    private void updateList() {
        if (listAdapter != null && bd != null) {
            ArrayList<Friend> friends = bd.getFriendRequestsReceived(userNickname);
            // Empties the adapter and refills it from a fresh query, so the rows always match the
            // store instead of being patched one by one.
            listAdapter.clear();
            listAdapter.addAll(friends);
            listAdapter.notifyDataSetChanged();
            // Scrolls to the last row; with 3 requests, for example, the selection goes to index
            // 2.
            requestsList.setSelection(listAdapter.getCount() - 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, so the failure is logged
        // rather than crashing the teardown.
        try {
            unregisterReceiver(broadcastReceiverRefresh);
        } catch (Exception e) {
            Log.i(getString(R.string.error), e.toString());
        }
    }
}
