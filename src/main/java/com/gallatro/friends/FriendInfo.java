package com.gallatro.friends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.chat.ChatWithFriend;
import com.gallatro.database.Friend;
import com.gallatro.database.FriendRequest;
import com.gallatro.database.Pet;
import com.gallatro.database.Usuario;
import com.gallatro.database.WipetUser;
import com.gallatro.location.FriendsPetMap;
import com.gallatro.pets.PetCardAdapter;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.MapUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows information about one friend
 *
 */
public class FriendInfo extends ActionBarActivity {

    /**
     * Nickname to show in the info
     */
    public static String friendname;
    private String username;
    private ArrayList<Pet> pets;
    private String picture;
    private DBSqlite bd;
    private ImageButton fabButton;
    private ImageView profileUserImage;

    public static void newInstance(Context context, String nickname) {
        // Get preferences
        Preferences preferences = new Preferences(context);
        String appUsername = preferences.getUserNickname();

        DBSqlite db = new DBSqlite(context);
        ArrayList<Pet> pets = null;

        // Verify if friend is actually a friend
        Friend friend = db.getFriendByNickname(nickname);
        if (friend != null) {
            // If it is, get his pets
            pets = db.getPetsFromFriend(friend);
        }

        // Create the intent with friend info
        Intent intent = new Intent(context, FriendInfo.class);
        intent.putExtra("friendname", nickname);
        intent.putExtra("nickname", appUsername);
        intent.putExtra("pets", pets);

        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Bring an existing instance of this activity to the front

        // Send intent to open this activity
        context.startActivity(intent);
    }

    public static void newInstance(Context context, String friendNickname, String appUserNickname, ArrayList<Pet> pets, String picture) {
        // Create the intent with user info
        Intent intent = new Intent(context, FriendInfo.class);
        intent.putExtra("friendname", friendNickname);
        intent.putExtra("nickname", appUserNickname);
        intent.putExtra("pets", pets);
        if (picture != null && picture.length() < 200000) {
            intent.putExtra("picture", picture);
        }

        // Send intent to open this activity
        context.startActivity(intent);
    }


    /**
     * Broadcast receiver to receive a notification of any change in friends
     * so the fab goes to chat mode
     */
    BroadcastReceiver broadcastReceiverRefreshFriends = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Friend friend = bd.getFriendByNickname(friendname);
            if (friend != null) {
                fabButton.setImageResource(R.drawable.ic_chat_blue_24dp);
                fabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // To go to chat we need to say the activity what is the nickname of the friend
                        Intent intent = new Intent(FriendInfo.this, ChatWithFriend.class);
                        intent.putExtra("friendname", friendname);
                        intent.putExtra("nickname", username);
                        startActivity(intent);
                    }
                });
            }
        }
    };

    /**
     * Broadcast receiver to react to a refresh intent of the user's data
     */
    BroadcastReceiver broadcastReceiverRefreshData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WipetUser user = (WipetUser) intent.getSerializableExtra("com.gallatro.extra.wipet_user");
            refreshData(user);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_info_view);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                friendname = null;
                username = null;
                pets = null;
                picture = null;
            } else {
                friendname = extras.getString("friendname");
                username = extras.getString("nickname");
                pets = (ArrayList<Pet>) extras.getSerializable("pets");
                picture = extras.getString("picture");
            }
        } else {
            friendname = (String) savedInstanceState.getSerializable("friendname");
            username = (String) savedInstanceState.getSerializable("nickname");
            pets = (ArrayList<Pet>) savedInstanceState.getSerializable("pets");
            picture = (String) savedInstanceState.getSerializable("picture");
        }

        // Set up the support action bar, which uses the custom toolbar
        setUpToolbar();

        profileUserImage = (ImageView) findViewById(R.id.friend_info_view_imageView_profile_user);

        bd = new DBSqlite(this);

        // Get instance to the friend
        Friend friend = bd.getFriendByNickname(friendname);

        // Initially refresh the image
        refreshProfileImage(picture);

        // Update username
        TextView tv = (TextView) findViewById(R.id.friend_info_view_textView_user_name);
        tv.setText(friendname);

        // Get reference to distance text view
        TextView tvDistance = (TextView) findViewById(R.id.friend_info_view_textView_distance);
        // Update distance
        try {
            String distance = MapUtilities.calculateDistanceToUser(friendname, getApplicationContext(),
                    FriendsPetMap.lastLatitudeSmartphone, FriendsPetMap.lastLongitudeSmartphone,
                    FriendsPetMap.friendsInMap, FriendsPetMap.visibleUsersInMap);
            if (!distance.equals("")) {
                tvDistance.setText(distance);
            }
        } catch (Exception e) {}



        // If the person that appears in this activity is already a friend, allow chat
        fabButton = (ImageButton) findViewById(R.id.friend_info_view_chat);
        if (friend != null) {
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // To go to chat we need to say the activity what is the nickname of the friend
                    Intent intent = new Intent(FriendInfo.this, ChatWithFriend.class);
                    intent.putExtra("friendname", friendname);
                    intent.putExtra("nickname", username);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Bring an existing chat activity to the front
                    startActivity(intent);
                    finish();
                }
            });
        }
        // If this person isn't a friend, allow to send a friend request to him/her
        else {
            fabButton.setImageResource(R.drawable.ic_social_person_add);
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddFriendDialog(friendname);
                }
            });
        }

        setPets(pets);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("friendname", friendname);
        outState.putSerializable("nickname", username);
        outState.putSerializable("pets", pets);
        outState.putSerializable("picture", picture);
    }

    /** An instance brought to the front by newInstance is recreated with the new intent's friend */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        friendname = intent.getStringExtra("friendname");
        username = intent.getStringExtra("nickname");
        pets = (ArrayList<Pet>) intent.getSerializableExtra("pets");
        picture = intent.getStringExtra("picture");
        recreate();
    }

    /** When resume, register receivers */
    @Override
    public void onResume() {
        registerReceiver(broadcastReceiverRefreshFriends, new IntentFilter("refreshFriends"));
        registerReceiver(broadcastReceiverRefreshData, new IntentFilter("refreshFriendData"));
        super.onResume();
    }

    /**
     * Set up the custom support action bar
     */
    private void setUpToolbar() {
        // Get a reference to the custom toolbar of this activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_friend_info);

        // Set the toolbar as the support action bar
        setSupportActionBar(toolbar);

        // Set the up indicator
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        setTitle("");

        // Configure the onClickListener for the up action
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * This method updates data for the friend that is showing in the activity
     * @param user new data to show
     */
    private void refreshData(WipetUser user) {
        if (user == null || !user.getNickname().equals(friendname)) {
            return;
        }

        // If the user sent a new image, show the new image
        if (user.getPicture() != null) {
            InputStream inputStream = new ByteArrayInputStream(Base64.decode(user.getPicture().getBytes(), Base64.DEFAULT));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            profileUserImage.setImageBitmap(bitmap);
        }

        // Set pets
        if (!user.getPets().isEmpty()) {
            setPets(user.getPets());
        }
    }

    /**
     * Refresh the user's profile image.
     * The image is gotten from local storage if exist, otherwise it's gotten from server.
     * @param picture only used if the user is not a friend, it's a base64-encoded image
     */
    private void refreshProfileImage(String picture) {
        // Obtain friend from local storage
        Friend friend = bd.getFriendByNickname(friendname);

        // If this user is a friend
        if (friend != null) {

            // Load the image
            Bitmap bitmap = ImageUtilities.loadProfileImageFriendFromStorage(friendname, this);

            // If there is an image
            if (bitmap != null) {
                // Load image in imageview
                profileUserImage.setImageBitmap(bitmap);
            } else {
                // If the image is not found locally, get it from server in an async task
                getUserProfileImageFromServer(friendname);
            }
        }
        // If the user is not a friend
        else {
            // If this user have an image
            if (picture != null && !picture.equals("null")) {
                InputStream inputStream = new ByteArrayInputStream(Base64.decode(picture.getBytes(), Base64.DEFAULT));
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap != null) {
                    profileUserImage.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Set the list of pets
     * @param pets pets to show
     */
    private void setPets(List<Pet> pets) {
        TextView tvPetsNumber = (TextView) findViewById(R.id.friend_info_view_textView_pets_number);
        if (pets != null && pets.size() > 1) {
            tvPetsNumber.setText(pets.size() + " " + getString(R.string.pets));
        } else if (pets != null && pets.size() == 1) {
            tvPetsNumber.setText(getString(R.string.one_pet));
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.friend_info_view_cardList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        PetCardAdapter adapter = new PetCardAdapter(this, friendname, pets);
        recyclerView.setAdapter(adapter);
    }

    /**
     * This method shows an alert dialog to ask if the user wants to send
     * a friend request.
     * @param nickname name of the user that will receive the request
     */
    private void showAddFriendDialog(final String nickname) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.send_friend_request_dialog_title))
                .setMessage(getString(R.string.ask_friend_request_1) + " " + nickname + getString(R.string.ask_friend_request_2))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendFriendRequest(nickname);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Send a friend request to the user whose nickname is to.
     * It checks locally if the request is valid, then sends the request to the server.
     * @param to nickname of the receiver of this request
     */
    private void sendFriendRequest(final String to) {
        final FriendRequest request = new FriendRequest(Home.USER_ID, to);
        // Check locally if this request is valid
        if (!request.isValid(Home.context)) {
            DialogUtilities.showMessage(getApplicationContext(), null, request.getError());
            return;
        }

        // Invoke server function to process the request
        Home.mClient.invokeApi("SendFriendRequestV2", request, FriendRequest.class, new ApiOperationCallback<FriendRequest>() {
            @Override
            public void onCompleted(FriendRequest o, Exception e, ServiceFilterResponse serviceFilterResponse) {
                if (e == null) {
                    DialogUtilities.showMessage(getApplicationContext(), getString(R.string.friend_request_sent_title), getString(R.string.friend_request_sent));
                    bd.addFriendRequest(username, to, FriendRequest.NO_RESPONSE);
                } else {
                    DialogUtilities.showMessage(getApplicationContext(), "Error", ServerErrorCodes.getError(e.getMessage(), Home.context.getApplicationContext()));
                }
            }
        });
    }

    /**
     * Get this user's image from server
     * @param nickname nickname of the user whose image will be gotten
     */
    private void getUserProfileImageFromServer(final String nickname) {
        Usuario user = new Usuario();
        user.nickname = nickname;

        ApiOperationCallback<Usuario> listener = new ApiOperationCallback<Usuario>() {
            @Override
            public void onCompleted(Usuario usuario, Exception exception, ServiceFilterResponse serviceFilterResponse) {
                if (exception == null) {
                    String picture = usuario.picture;

                    // If the user have an image, parse it and store it locally
                    if (picture != null) {
                        try {
                            InputStream inputStream = new ByteArrayInputStream(Base64.decode(picture.getBytes(), Base64.DEFAULT));
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                            ImageUtilities.saveImageToInternalStorage(bitmap, nickname + "large", "jpeg", getApplicationContext());

                            // Show the image
                            profileUserImage.setImageBitmap(bitmap);
                        } catch (Exception e1) {}
                    }
                }
            }
        };

        // Send to the server the async task
        Home.mClient.invokeApi("GetProfilePicture", user, Usuario.class, listener);
    }

    @Override
    protected void onPause() {
        try {
            // Unregister receivers
            unregisterReceiver(broadcastReceiverRefreshFriends);
            unregisterReceiver(broadcastReceiverRefreshData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }
}
