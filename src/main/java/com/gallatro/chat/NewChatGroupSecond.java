/*
 * Runs the second step of group chat creation: it lists the locally stored friends with check
 * boxes and sends the new group to the server. The group name and image come from intent extras on
 * a fresh start and from the saved instance state after recreation. On Create, the selected Friend
 * objects in friendsListData become members of a ChatGroup, which also gets the creator id, name,
 * optional picture and current date text, and is posted to the CreateChatGroup custom API through
 * Home.mClient. On success the activity broadcasts the finish intent that closes the first step,
 * refreshes chat messages and closes itself.
 */
package com.gallatro.chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.ChatGroup;
import com.gallatro.database.ChatGroupUser;
import com.gallatro.database.Friend;
import com.gallatro.friends.FriendsListCheckAdapter;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DateUtilities;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.IntentsUtilities;
import com.gallatro.utilities.WipetServer;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.util.ArrayList;

public class NewChatGroupSecond extends AppCompatActivity {

    /**
     * These keys are shared by the launching intent's extras and the saved instance state, so both
     * paths in getExtras read the same names.
     */
    public static final String EXTRA_CHAT_GROUP_NAME = "com.gallatro.extra.group_name";
    public static final String EXTRA_CHAT_GROUP_IMAGE = "com.gallatro.extra.group_image";

    private String groupName;
    private String groupImage;
    /**
     * The same Friend objects the check adapter displays; the selection count and getChatUsers
     * read their selected flags directly, so the list must not be replaced after the adapter is
     * built.
     */
    private ArrayList<Friend> friendsListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_chat_group_second);

        getExtras(savedInstanceState);

        setUpToolbar();

        setUpFriendsList();

        setUpButtons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored with putSerializable and read back in getExtras with getSerializable plus a
        // String cast, so both sides must keep using the serializable form.
        outState.putSerializable(EXTRA_CHAT_GROUP_NAME, groupName);
        outState.putSerializable(EXTRA_CHAT_GROUP_IMAGE, groupImage);
    }

    public static void newInstance(Context context, String groupName, String groupImage) {

        Intent i = new Intent(context, NewChatGroupSecond.class);

        i.putExtra(EXTRA_CHAT_GROUP_NAME, groupName);
        i.putExtra(EXTRA_CHAT_GROUP_IMAGE, groupImage);

        context.startActivity(i);
    }

    private void getExtras(Bundle savedInstanceState) {

        // A null state means a fresh launch, so values come from the intent; otherwise the saved
        // copies win.
        if (savedInstanceState == null) {

            Bundle extras = getIntent().getExtras();

            if (extras == null) {

                // With no extras both fields stay null, and createChatGroup then sends a null name
                // and no picture.
                groupName = null;
                groupImage = null;
            } else {

                groupName = extras.getString(EXTRA_CHAT_GROUP_NAME);
                groupImage = extras.getString(EXTRA_CHAT_GROUP_IMAGE);
            }
        } else {

            groupName = (String) savedInstanceState.getSerializable(EXTRA_CHAT_GROUP_NAME);
            groupImage = (String) savedInstanceState.getSerializable(EXTRA_CHAT_GROUP_IMAGE);
        }
    }

    private void setUpToolbar() {

        // Action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_new_chat_group_second);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle(getString(R.string.title_activity_new_chat_group));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setUpFriendsList() {

        // Query to get the list of friends
        DBSqlite bd = new DBSqlite(NewChatGroupSecond.this);
        // Loaded once per creation, so friends added while this screen is open do not appear.
        friendsListData = bd.getAllFriends();
        ListView friendsList = (ListView) findViewById(R.id.new_chat_group_second_listView_friends);
        FriendsListCheckAdapter listAdapter = new FriendsListCheckAdapter(NewChatGroupSecond.this, friendsListData);
        friendsList.setAdapter(listAdapter);
    }

    private void setUpButtons() {

        Button buttonNext = (Button) findViewById(R.id.new_chat_group_second_button_create);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Try to create the group
                tryToCreateChatGroup();
            }
        });
    }

    private void tryToCreateChatGroup() {

        boolean cancel = false;

        // Check if at least there is one friend
        int selectedFriendsCount = Utilities.getSelectedFriendsNumber(friendsListData);
        // With no friend selected, only a message is shown and no request is made.
        if (selectedFriendsCount <= 0) {

            DialogUtilities.showMessage(getApplicationContext(), getString(R.string.error), getString(R.string.chat_group_no_people_error));
            cancel=true;
        }

        if (!cancel) {

            // Create chat group when user set all fields
            createChatGroup();
        }
    }

    private void createChatGroup() {

        Preferences preferences = new Preferences(this);

        // Create an chat group to send
        ChatGroup chatGroup = new ChatGroup();
        // The creator is identified by the stored user id, separate from the member list, which
        // holds only selected friends.
        chatGroup.setCreatorUserId(preferences.getUserId());

        chatGroup.setName(groupName);

        // A null image leaves the group picture unset rather than sending a null value.
        if(groupImage != null) // Set group picture
            chatGroup.setGroupPicture(groupImage);

        ArrayList<ChatGroupUser> chatUsers = getChatUsers();

        chatGroup.setMembers(chatUsers);

        // Set date
        String dateTxt = DateUtilities.getTextDateNow();
        chatGroup.setDateTxt(dateTxt);

        // Indeterminate and not cancelable, so the user cannot dismiss it or tap Create again
        // until the callback dismisses it.
        final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.creating_chat_group_dialog_title), getString(R.string.creating_chat_group_dialog_description), true, false, null);

        // The ChatGroup is serialized as the request body and the reply is deserialized into a
        // ChatGroup, though only the exception decides the outcome.
        Home.mClient.invokeApi("CreateChatGroup", chatGroup, ChatGroup.class, new ApiOperationCallback<ChatGroup>() {
            public void onCompleted(ChatGroup result, Exception exception,
                                    ServiceFilterResponse response) {

                // Dismissed first so the dialog closes on both success and failure.
                pd.dismiss();

                if (exception == null) {

                    // Send finish intent
                    IntentsUtilities.sendFinishChatGroupCreation(getApplicationContext());
                    // Fetches chat messages for this user after creation, presumably so the new
                    // group's conversation is picked up.
                    WipetServer.getChatMessages(getApplicationContext(), preferences.getUserId());

                    // On failure this line is skipped, the screen stays open with selections
                    // intact, and the user can retry.
                    finish();

                } else {

                    // An error happened, show message
                    DialogUtilities.showMessage(getApplicationContext(), "", exception.getMessage());
                }
            }
        });
    }

    /**
     * Builds one ChatGroupUser per selected friend, in list order, with only the nickname set. For
     * example, friends A, B and C with B and C checked give a two-element list of B then C; an
     * empty selection gives an empty list, which tryToCreateChatGroup already prevents.
     */
    private ArrayList<ChatGroupUser> getChatUsers() {

        ArrayList<ChatGroupUser> chatUsers = new ArrayList<>();

        for(Friend friend: friendsListData) {

            if(friend.isSelected()) {

                // Create chat group user
                ChatGroupUser chatUser = new ChatGroupUser();
                chatUser.setNickname(friend.getNickname());

                // Add to the list
                chatUsers.add(chatUser);
            }
        }

        return chatUsers;
    }
}
