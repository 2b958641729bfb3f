package com.gallatro.friends;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.Friend;
import com.gallatro.database.FriendRequestResponse;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.util.ArrayList;

/**
 * Adapter to show a list of received friend requests
 *
 */
public class FriendRequestsReceivedListAdapter extends ArrayAdapter<Friend> {
    /**
     * Activity's context
     */
    private final Context context;
    /**
     * Array of friend requests
     */
    private final ArrayList<Friend> values;

    /**
     *
     * @param context activity's context
     * @param values array of friend requests to show
     */
    public FriendRequestsReceivedListAdapter(Context context, ArrayList<Friend> values) {
        super(context, R.layout.friends_list_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.friend_requests_received_list_item, parent, false);

        // Get reference to the nickname text view
        TextView textView = (TextView) rowView.findViewById(R.id.friend_requests_received_list_item_text);

        // Get reference to the icon image view
        ImageView imageView = (ImageView) rowView.findViewById(R.id.friend_requests_received_list_item_icon);

        // Get the profile image of this user
        Bitmap bitmap = ImageUtilities.loadProfileImageFriendFromStorage(values.get(position).getNickname(), context);

        // If there is an image, crop it in a circular way
        if (bitmap != null) {
            // Crop it in a circular way to show it better
            bitmap = ImageUtilities.cropBitmap(bitmap, 0);

            // Set the circular image in the corresponding holder
            imageView.setImageBitmap(bitmap);
        }

        // If this person has nickname and full name
        if (values.get(position).getNickname() != null && values.get(position).getName() != null) {
            // Set nickname
            textView.setText(values.get(position).getNickname());
        } else if (values.get(position).getNickname() != null) {
            // Set nickname
            textView.setText(values.get(position).getNickname());
        }

        // Get a reference to the secondary text
        final TextView textViewSecondary = (TextView) rowView.findViewById(R.id.friend_requests_received_list_item_text_secondary);

        // Set the full name if available
        if (values.get(position).getName() != null) {
            textViewSecondary.setText(values.get(position).getName());
        } else {
            textViewSecondary.setText("");
        }

        // Get reference to Yes button
        Button yesButton = (Button)rowView.findViewById(R.id.friend_requests_received_list_item_button_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // User has accepted this friend request, so accept it
                addFriend(values.get(position));
            }
        });


        // Get reference to no button
        Button noButton = (Button)rowView.findViewById(R.id.friend_requests_received_list_item_button_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User has rejected this friend request, so delete it
                rejectFriend(values.get(position).getNickname());
            }
        });

        return rowView;
    }

    private void addFriend(Friend friend) {
        // Get instance to local database
        DBSqlite bd = new DBSqlite(getContext());

        // Remove this friend from the pending requests in local database
        bd.deleteFriendRequestReceived(friend.getNickname());

        // Send broadcast intent to refresh the pending requests in this activity
        sendRefreshIntent();

        // Get the friend pets and profile image, and then save the data in the local database
        Utilities.getUserInfoFromServerAndStoreFriend(getContext(), friend.getNickname(), false);

        sendResponseToSender(friend.getNickname(), FriendRequestResponse.ACCEPTED);
    }

    private void rejectFriend(String nickname) {
        // Get instance to local database
        DBSqlite bd = new DBSqlite(getContext());

        // Remove this friend from the pending requests in local database
        bd.deleteFriendRequestReceived(nickname);

        // Send broadcast intent to refresh the pending requests in this activity
        sendRefreshIntent();

        sendResponseToSender(nickname, FriendRequestResponse.REJECTED);
    }

    private void sendResponseToSender(String nickname, int response) {
        // Build the object to send to the server
        FriendRequestResponse friendRequestResponse = new FriendRequestResponse(Home.USER_ID, nickname, response);

        // Invoke server function to process the request
        Home.mClient.invokeApi("SendFriendRequestResponseV2", friendRequestResponse, FriendRequestResponse.class,
                new ApiOperationCallback<FriendRequestResponse>() {
                    @Override
                    public void onCompleted(FriendRequestResponse friendRequestResponse, Exception e, ServiceFilterResponse serviceFilterResponse) {
                        // On failure the user is told; a request the server still holds comes back at the next fetch
                        if (e != null) {
                            DialogUtilities.showMessage(context, context.getString(R.string.error), ServerErrorCodes.getError(e.getMessage(), context));
                        }
                    }
                });
    }

    private void sendRefreshIntent() {
        Intent i = new Intent("refreshFriendRequests"); // Intent with refresh command

        // Create pending intent to send the broadcast
        PendingIntent pi = PendingIntent.getBroadcast(context, 985327101, i, 0);
        try {
            // Send the pending intent
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            Log.i(getContext().getString(R.string.error), getContext().getString(R.string.error_sending_intent));
        }
    }
}
