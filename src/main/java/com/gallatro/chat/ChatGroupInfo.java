/*
 * Shows the details screen for one chat group or channel: picture, name, notification switch,
 * member list and the admin, exit and rename actions. onCreate builds everything in a fixed order.
 * The database helper comes first, then groupId and isChannel are read, and every later setup step
 * branches on those two values. Members come from the local database for groups and from the
 * GetChannelMembers server API for channels. Tapping a member row opens a context menu, and the
 * chosen nickname is kept in lastNicknameSelected. While resumed, two broadcasts drive the screen:
 * one rebuilds it and one closes it.
 */
package com.gallatro.chat;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.ChatGroup;
import com.gallatro.database.ChatGroupUser;
import com.gallatro.database.Friend;
import com.gallatro.database.Pet;
import com.gallatro.database.WipetUser;
import com.gallatro.friends.FriendInfo;
import com.gallatro.settings.Params;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.SetUpPictureTask;
import com.gallatro.utilities.TextUtilities;
import com.gallatro.utilities.WipetServer;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.util.ArrayList;

public class ChatGroupInfo extends AppCompatActivity {

    /**
     * Static, so every instance of this screen shares one value; the latest getExtras call sets
     * it, and it is written back by onSaveInstanceState.
     */
    public static String groupId;
    public String groupName;
    private Toolbar toolbar;
    private ImageView imageViewGroupPicture;
    private DBSqlite db;
    /**
     * True when the screen shows a channel rather than a group; it decides the member source,
     * picture type and exit button label.
     */
    private boolean isChannel;
    /**
     * Nickname of the member row last tapped; onContextItemSelected acts on it, so it must be set
     * before the context menu opens.
     */
    private String lastNicknameSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_group_info_view);

        // setUpDB must run before getExtras, which reads the group name from db. getExtras must
        // run before the remaining steps, which all branch on groupId or isChannel.
        setUpDB();
        getExtras(savedInstanceState);
        setUpToolbar();
        setUpGroupPicture();
        setUpListeners();
        setUpMembers();

        setUpAdmin();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in getExtras via getSerializable, where isChannel is cast to
        // Boolean.
        outState.putSerializable("groupId", groupId);
        outState.putSerializable("isChannel", isChannel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are registered only while resumed and removed in onPause, so refresh and close
        // broadcasts are missed while the screen is in the background.
        registerReceiver(broadcastReceiverRefresh, new IntentFilter("chatGroupUpdated"));
        registerReceiver(broadcastReceiverUserDeleted, new IntentFilter("chatGroupAppUserDeleted"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiverRefresh);
        unregisterReceiver(broadcastReceiverUserDeleted);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Channel admins and group admins both get the admin menu with the delete action; everyone
        // else gets the plain menu.
        if(db.isChannelAdmin(groupId)){
            inflater.inflate(R.menu.group_member_actions_admin, menu);
        }else if(db.isGroupAdmin(Home.USER_NICKNAME, groupId)){
            inflater.inflate(R.menu.group_member_actions_admin, menu);
        }else {
            inflater.inflate(R.menu.group_member_actions, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_member_info:
                goToUserInfo(lastNicknameSelected);
                return true;
            case R.id.action_delete_group_member:
                // Deletion is sent to the server only when the user is a group or channel admin,
                // so a non-admin choosing the item causes no request.
                if(db.isGroupAdmin(Home.USER_NICKNAME, groupId)) {
                    WipetServer.deleteMemberFromGroup(groupId, Home.USER_ID, Home.USER_NICKNAME, lastNicknameSelected, Home.mClient, getApplicationContext());
                }else if(db.isChannelAdmin(groupId)){
                    WipetServer.deleteMemberFromGroup(groupId, Home.USER_ID, Home.USER_NICKNAME, lastNicknameSelected, Home.mClient, getApplicationContext());
                }
                return true;
            case R.id.action_delete_group_member_cancel:
                // Cancel only consumes the event; returning true closes the menu with no action.
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A restored state takes precedence over the launching intent. With neither present, groupId
     * is null and isChannel is false.
     */
    private void getExtras(Bundle savedInstanceState){
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                groupId= null;
                this.isChannel = false;
            } else {
                groupId= extras.getString("groupId");
                this.isChannel = extras.getBoolean("isChannel");
            }
        } else {
            groupId= (String) savedInstanceState.getSerializable("groupId");
            this.isChannel = (Boolean) savedInstanceState.getSerializable("isChannel");
        }
        groupName = db.getGroupName(groupId);
    }

    private void setUpToolbar(){
        toolbar = (Toolbar) findViewById(R.id.chat_group_info_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setToolbarTitle(groupName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setUpGroupPicture(){
        imageViewGroupPicture = (ImageView) findViewById(R.id.chat_group_info_view_image_group);
        Bitmap groupPicture = ImageUtilities.loadGroupImageFromStorage(groupId, getApplicationContext());
        if(groupPicture != null){
            imageViewGroupPicture.setImageBitmap(groupPicture);
        }
        // The picture can be changed only for professional channels and for ordinary groups; a
        // plain channel's picture gets no click listener.
        if (isChannel && db.isProfessionalChannelGroup(groupId)) {
            imageViewGroupPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updatePicture();
                }
            });
        }else if(!isChannel){
            imageViewGroupPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updatePicture();
                }
            });
        }
    }

    private void setUpDB(){
        db = new DBSqlite(this);
    }

    private void setUpListeners(){
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.chat_group_info_fab);
        // The rename button follows the same rule as the picture: active for professional channels
        // and groups, and hidden for other channels. INVISIBLE keeps its layout space.
        if (isChannel && db.isProfessionalChannelGroup(groupId)) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUpdateNameDialog();
                }
            });
        }else if(!isChannel){
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUpdateNameDialog();
                }
            });
        }else{
            fab.setVisibility(View.INVISIBLE);
        }
        setUpNotificationsSwitch();

        Button buttonExitGroup = (Button) findViewById(R.id.content_chat_group_info_button_exit);
        // For channels the label says delete on professional channels and unfollow otherwise;
        // groups keep the layout's default text.
        if (isChannel) {
            if (db.isProfessionalChannelGroup(groupId)) {
                buttonExitGroup.setText(getString(R.string.channel_delete));
            }else {
                buttonExitGroup.setText(getString(R.string.channel_unfollow_channel));
            }
        }
        buttonExitGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Professional channels are deleted and the screen closes at once. Otherwise the
                // user's own nickname is passed twice, once as requester and once as the member to
                // remove. That branch does not finish the screen; the user-deleted receiver closes
                // it if a matching broadcast arrives while resumed.
                if(db.isProfessionalChannelGroup(groupId)) {
                    WipetServer.deleteChannel(groupId, Home.USER_ID, Home.USER_NICKNAME, Home.mClient, getApplicationContext());
                    finish();
                }else {
                    WipetServer.exitGroup(groupId, Home.USER_ID, Home.USER_NICKNAME, Home.USER_NICKNAME, Home.mClient, getApplicationContext());
                }

            }
        });
    }

    private void setUpNotificationsSwitch(){
        Switch simpleSwitch = (Switch) findViewById(R.id.content_chat_group_info_switch_notifications);
        // The switch is checked when the group is silenced, and toggling it writes the new state
        // straight to the local database.
        simpleSwitch.setChecked(db.isGroupInSilence(groupId));
        simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                db.setGroupSilence(isChecked, groupId);
            }
        });
    }

    private void setUpMembers(){
        if(isChannel){
            // The channel request is a ChatGroup carrying only the channel id and one member
            // holding the current user's id.
            ChatGroup dummyGroup = new ChatGroup();
            dummyGroup.setId(groupId);
            ArrayList<ChatGroupUser> aux =  new ArrayList<ChatGroupUser>();
            ChatGroupUser chatGroupUser = new ChatGroupUser();
            chatGroupUser.setAccounts_id(Home.USER_ID);
            aux.add(chatGroupUser);

            dummyGroup.setMembers(aux);
            Home.mClient.invokeApi("GetChannelMembers", dummyGroup, ChatGroup.class, new ApiOperationCallback<ChatGroup>() {
                @Override
                public void onCompleted(ChatGroup result, Exception exception, ServiceFilterResponse response) {
                    // Failures and a null member list are ignored, so the list stays empty and the
                    // count keeps its layout value.
                    if(exception == null){
                        if(result.getMembers() != null) {
                            setUpMembersList(result.getMembers());
                        }
                    }
                }
            });
        }else {
            ArrayList<ChatGroupUser> members = db.getGroupUsers(groupId);
            setUpMembersList(members);
        }

    }

    /**
     * Builds one row per member into the members layout and writes the count. A null list changes
     * nothing.
     */
    private void setUpMembersList( ArrayList<ChatGroupUser> members){
        if (members != null) {
            int participants = 0;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.content_chat_group_info_linear_layout_members);
            // Clearing first keeps repeated calls from stacking duplicate rows.
            layout.removeAllViews();

            RelativeLayout relativeLayout;
            LayoutInflater inflater = LayoutInflater.from(this);
            for (final ChatGroupUser user : members) {
                relativeLayout = (RelativeLayout) inflater.inflate(R.layout.friends_list_item, null, false);


                ImageView picture = (ImageView) relativeLayout.findViewById(R.id.friens_list_item_icon);
                // Pictures load in the background, so each row appears at once with its default
                // icon and the picture fills in later.
                getBitmapAsync(user.getNickname(), picture);

                TextView textTitle = (TextView) relativeLayout.findViewById(R.id.friens_list_item_text);
                textTitle.setText(user.getNickname());
                TextView textDescription = (TextView) relativeLayout.findViewById(R.id.friens_list_item_text_secondary);
                // The subtitle lists pets' names. For a friend they come from the friend's pets,
                // and for the current user from their own pets, with the title replaced by the
                // "you" string. For anyone else it is left blank.
                Friend userFriend = this.db.getFriendByNickname(user.getNickname());
                if(userFriend != null){
                    ArrayList<Pet> pets = this.db.getPetsFromFriend(userFriend);
                    String text = Utilities.getPetsNames(pets);
                    textDescription.setText(text);
                }else if(user.getNickname().equals(Home.USER_NICKNAME)){
                    textTitle.setText(getString(R.string.group_member_you));
                    ArrayList<Pet> pets = this.db.getPets();
                    String text = Utilities.getPetsNames(pets);
                    textDescription.setText(text);
                }else{
                    textDescription.setText("");
                }

                // Members with group admin permission or more are marked as admins.
                if(user.getPermisions() >= Params.GROUP_ADMIN_PERMISIONS){
                    TextView textAdmin = (TextView) relativeLayout.findViewById(R.id.friends_list_item_admin);
                    textAdmin.setVisibility(View.VISIBLE);
                }

                // The counter ends equal to the number of members, so three members show "3".
                participants++;
                layout.addView(relativeLayout);

                // Your own row and members with channel admin permission get no context menu.
                if(!user.getNickname().equals(Home.USER_NICKNAME) && user.getPermisions() < Params.CHANNEL_ADMIN_PERMISIONS){
                    relativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The menu is registered only for the duration of one tap, so
                            // long-presses never open it. The nickname is stored before opening so
                            // the chosen action targets this row.
                            registerForContextMenu(v);
                            lastNicknameSelected = user.getNickname();
                            openContextMenu(v);
                            unregisterForContextMenu(v);
                        }
                    });
                }
            }

            NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.content_chat_group_info_nested);
            TextView textParticipants = (TextView) scrollView.findViewById(R.id.content_chat_group_info_text_number_participants);
            textParticipants.setText(participants + "");
        }
    }

    /**
     * Runs on the thread pool so rows load in parallel. Your own nickname loads your profile
     * image, and any other nickname loads that friend's stored image. Both are cropped with
     * argument 0.
     */
    private void getBitmapAsync(final String strName, final ImageView image) {

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return strName.equals(Home.USER_NICKNAME) ?
                        ImageUtilities.cropBitmap(ImageUtilities.loadProfileImageFromStorage(getApplicationContext()), 0) :
                        ImageUtilities.cropBitmap(ImageUtilities.loadProfileImageFriendFromStorage(strName, getApplicationContext()), 0);
            }

            @Override
            protected void onPostExecute(Bitmap btm) {
                super.onPostExecute(btm);
                // A null bitmap leaves the row's default icon in place.
                if(btm != null) {
                    image.setImageBitmap(btm);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updatePicture() {
        ImageUtilities.launchPickPicture(this);

    }

    /********************************************************************************
     * Receives the picture chosen in the picker and uploads it as the group picture
     ********************************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            // Only the picture picker's result is handled. Cancelled picks change nothing.
            case ImageUtilities.PICK_PICTURE_REQUEST:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = imageReturnedIntent.getData();

                    // The old picture is cleared before SetUpPictureTask runs, which receives the
                    // view together with the picked image, the group id and the picture type.
                    imageViewGroupPicture.setImageBitmap(null);
                    int pictureType = SetUpPictureTask.GROUP;

                    // Channels upload with the CHANNEL type and groups with the GROUP type.
                    if(isChannel){
                        pictureType = SetUpPictureTask.CHANNEL;
                    }


                    new SetUpPictureTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext(), imageViewGroupPicture,
                            null, pictureType, selectedImage, groupId, "jpeg", 350,
                            65000L, true, false);
                }
                break;
        }
    }

    private void showUpdateNameDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        alert.setTitle(getString(R.string.group_update_name));
        alert.setView(edittext);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newGroupName = edittext.getText().toString();
                // An invalid name only shows an error message, and nothing is changed or sent.
                if (!TextUtilities.isValidGroupName(newGroupName)){
                    DialogUtilities.showMessage(getApplicationContext(), getString(R.string.app_name), getString(R.string.group_name_error));
                }else {
                    // The title updates locally before the server call returns. The user id is
                    // read from Preferences rather than from Home.USER_ID.
                    setToolbarTitle(newGroupName);
                    Preferences preferences = new Preferences(getApplicationContext());
                    String userId = preferences.getUserId();
                    WipetServer.updateGroupInfo(groupId, newGroupName, userId, getApplicationContext(), Home.mClient);
                }
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            // Empty on purpose: the dialog simply closes.
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }

    private void setToolbarTitle(String title){
        CollapsingToolbarLayout collapsingToolbarLayout =
                (CollapsingToolbarLayout)findViewById(R.id.chat_group_info_toolbar_layout);
        collapsingToolbarLayout.setTitle(title);
    }

    private BroadcastReceiver broadcastReceiverRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent data) {
            // Any "chatGroupUpdated" broadcast, for whichever group, rebuilds this screen.
            updateInfo();
        }
    };

    private BroadcastReceiver broadcastReceiverUserDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent data) {
            String groupIdFromDeleted = data.getStringExtra("groupId");
            // Only a deletion matching the shown group closes the screen.
            if(groupIdFromDeleted.equals(groupId)){
                finish();
            }
        }
    };

    /**
     * Restarts this activity with its own intent, so the same groupId and isChannel extras are
     * reused and every view is rebuilt from fresh data. overridePendingTransition(0, 0) after
     * finish, together with FLAG_ACTIVITY_NO_ANIMATION, hides the swap.
     */
    private void updateInfo(){
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }


    /**
     * Uses its own local DBSqlite rather than the field. The add-members link appears only for
     * group admins, and never for professional channels.
     */
    private void setUpAdmin() {
        DBSqlite db = new DBSqlite(this);

        if(db.isGroupAdmin(Home.USER_NICKNAME, groupId) && !db.isProfessionalChannelGroup(groupId)){
            TextView textAddMembers = (TextView)findViewById(R.id.content_chat_group_info_add_members);
            textAddMembers.setVisibility(View.VISIBLE);
            textAddMembers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddMemberScreen();
                }
            });
        }
    }



    private void showAddMemberScreen(){
        Intent intent = new Intent(this, AddMemberToGroup.class);
        intent.putExtra("groupId", groupId);
        startActivity(intent);
    }

    /**
     * For friends, pets come from the local database. For anyone else, pets stays null and a
     * server lookup starts, but FriendInfo opens immediately without waiting for it.
     */
    private void goToUserInfo(String nickname){
        DBSqlite db = new DBSqlite(this);
        Friend f = db.getFriendByNickname(nickname);

        ArrayList<Pet> pets = null;
        if(f != null){
            //is friend
            pets = db.getPetsFromFriend(f);
        }else{
            //is not a friend: fetch the user's data from the server
            getUserInfo(nickname);
        }
        final Intent intent = new Intent(this,FriendInfo.class);
        intent.putExtra("friendname",nickname);
        intent.putExtra("nickname",Home.USER_NICKNAME);
        intent.putExtra("pets", pets);
        startActivity(intent);
    }

    private void getUserInfo(String nickname) {
        Friend f = new Friend();
        f.setIdAppUser(Home.USER_ID);
        f.setNickname(nickname);

        // The request carries the current user's id and the target nickname. Failures are ignored.
        Home.mClient.invokeApi("GetUserInfoV3", f, WipetUser.class, new ApiOperationCallback<WipetUser>() {
            @Override
            public void onCompleted(WipetUser result, Exception exception, ServiceFilterResponse response) {
                if(exception == null){

                    Intent iUpdateFriendsList = new Intent("refreshFriendData");
                    iUpdateFriendsList.putExtra("com.gallatro.extra.wipet_user", result);

                    // On success the WipetUser is sent as a "refreshFriendData" broadcast with a
                    // fixed request code. FLAG_UPDATE_CURRENT replaces the extras of any existing
                    // pending intent with that code.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),787674283,iUpdateFriendsList, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
