/*
 * Screen for choosing a friend to add to a group. It reads the group id from the launching intent
 * or from saved state and lists all locally stored friends through AddGroupMemberListAdapter. A
 * tap sends the add request through WipetServer and closes the screen. The group id must be
 * resolved before the list is built, because both the adapter and the request use it.
 */
package com.gallatro.chat;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gallatro.database.Friend;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.WipetServer;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

import java.util.ArrayList;

/**
 * This class contains the logic to add a new member to a group
 */
public class AddMemberToGroup extends ActionBarActivity {

	private ListView friendsList;
	/**
	 * Static, so all instances share it, and it is replaced each time the list is built.
	 */
	private static DBSqlite bd;
	private Preferences preferences;
	private String groupId;

	public AddMemberToGroup() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message_view);

		// Must run before setUpFriendsList, which hands groupId to the adapter.
		getExtras(savedInstanceState);

		setUpToolbar();

		setUpFriendsList();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key that getExtras reads back when the activity is recreated.
		outState.putSerializable("groupId", groupId);
	}

	/**
	 * Get the extras passed to this intent
	 * @param savedInstanceState
	 */
	private void getExtras(Bundle savedInstanceState) {
		// A null bundle means a fresh launch, so the id comes from the intent; an intent with no
		// extras leaves groupId null.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				this.groupId = null;
			} else {
				this.groupId = extras.getString("groupId");
			}
		} else {
			this.groupId = (String) savedInstanceState
					.getSerializable("groupId");
		}
	}

	/**
	 * Setup the toolbar at top of the layout
	 */
	private void setUpToolbar() {
		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_new_message);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		setTitle(getString(R.string.title_activity_add_member_to_group));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sets up the friends list
	 */
	private void setUpFriendsList() {
		// Db
		bd = new DBSqlite(this);
		preferences = new Preferences(this);
		// Every stored friend is listed, including current members, which the adapter greys out.
		final ArrayList<Friend> friendsListData = bd.getAllFriends();
		friendsList = (ListView) findViewById(R.id.new_message_listView_friends);
		
		AddGroupMemberListAdapter listAdapter = new AddGroupMemberListAdapter(this,
				friendsListData, this.groupId);
		friendsList.setAdapter(listAdapter);
		friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the same list that backs the adapter, so it maps the tapped
				// row to its friend.
				String friendNickname = friendsListData.get(position)
						.getNickname();

				addToGroup(friendNickname);
			}
		});

	}

	private void addToGroup(String friendNickname) {
		// The current user's id and nickname and the shared client come from static fields on
		// Home. The screen finishes as soon as this call returns.
		WipetServer.addMemberToGroup(this.groupId, Home.USER_ID,
				Home.USER_NICKNAME, friendNickname, Home.mClient, getApplicationContext());
		finish();
	}

}
