/*
 * Binds a list of ChatGroup items into cards showing a picture, a name and a follow button. Each
 * bind opens the local database. If a channel is one of the user's professional channels, the
 * button is hidden; otherwise its state comes from membership. Clicks call the JoinChannel or
 * ExitChannel API through Home.mClient with the current user from Home. The setFabFollow and
 * setFabUnfollow helpers are the only place where the button's icon and label change.
 */
package com.gallatro.petfriendly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.ChatGroup;
import com.gallatro.database.ChatGroupUpdate;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DateUtilities;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.WipetServer;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows chat channels as cards with a follow/unfollow button. The follow state shown comes from
 * the local SQLite data. Joining and leaving go through the server, and the button changes only
 * once the server answers without error; the chats are then fetched, which updates that data.
 */
public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder> {

    private final Context context;
    /**
     * May end up null through the constructor; getItemCount then reports 0.
     */
    private List<ChatGroup> list = new ArrayList<ChatGroup>();

    public ChannelsAdapter(Context context, List<ChatGroup> list){
        this.context = context;
        this.list = list;
    }

    @Override
    public ChannelsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.group_card_view, viewGroup, false);

        return new ChannelsAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        // The first card gets a 12-pixel left margin and every other card 4, so the row starts
        // with a wider gap; setMargins takes pixels.
        if(position == 0) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(12, 2, 0, 2);
            viewHolder.layout.setLayoutParams(params);
        }
        else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 2, 0, 2);
            viewHolder.layout.setLayoutParams(params);
        }

        viewHolder.chatGroup = getItem(position);

        String channelImagetxt = (getItem(position).getGroupPicture());
        // With no picture, or when decoding fails, the card shows the default picture.
        viewHolder.cardImage.setImageResource(R.drawable.petfriendly);
        if(channelImagetxt != null){ //Si tiene imagen, se muestra
            // ImageUtilities decodes the stored picture text; a null result keeps the default set
            // just above.
            Bitmap channelImage = ImageUtilities.getBitmapFromString(channelImagetxt);
            if(channelImage != null) {
                viewHolder.cardImage.setImageBitmap(channelImage);
            }
        }

        viewHolder.cardTitle.setText(viewHolder.chatGroup.getName());

        // A new helper is created on every bind and kept by the click listener for its membership
        // checks.
        final DBSqlite db = new DBSqlite(context);
        // A channel the user administers cannot be followed or left, so its button and label are
        // hidden.
        final boolean isAdmin = db.isProfessionalChannelGroup(getItem(position).getId());

        //Si no es admin y ya sigue el canal, icono de dejar de seguir; si es admin, se oculta el botón
        if(!isAdmin) {
            viewHolder.fab.setVisibility(View.VISIBLE);
            viewHolder.textFollow.setVisibility(View.VISIBLE);
            if (db.isInGroup(getItem(position).getId())) {
                setFabUnfollow(viewHolder);
            }
            else {
                setFabFollow(viewHolder);
            }
        }
        else{
            viewHolder.fab.setVisibility(View.INVISIBLE);
            viewHolder.textFollow.setVisibility(View.INVISIBLE);
        }
        // Membership is checked again at click time, not taken from bind time, so a change made
        // since binding is respected.
        viewHolder.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAdmin){
                    DialogUtilities.showMessage(context, context.getString(R.string.app_name), context.getString(R.string.channel_no_follow_admin));
                }
                else if(db.isInGroup(getItem(position).getId())){
                    // The same nickname is sent as both the acting user and the one to remove, so
                    // users remove themselves.
                    unfollowGroup(getItem(position).getId(), Home.USER_ID,
                            Home.USER_NICKNAME, Home.USER_NICKNAME, Home.mClient, context, viewHolder);
                }
                else {
                    sendJoinRequest(Home.mClient, position, viewHolder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Guards against a null list so the adapter shows no cards instead of failing.
        return (list!=null) ? list.size() : 0;
    }

    /**
     * Reads the list directly, so an index outside the list throws.
     */
    public ChatGroup getItem(int i){
        return list.get(i);
    }

    /**
     * Holds the card's views; chatGroup is set on each bind, and layout receives the margins
     * chosen in onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder  {

        public ImageView cardImage;
        TextView cardTitle;
        TextView textFollow;
        ChatGroup chatGroup;
        FloatingActionButton fab;
        CardView layout;

        public ViewHolder(View v) {
            super(v);

            layout = (CardView) v.findViewById(R.id.pet_cardview);
            cardImage= (ImageView) v.findViewById(R.id.group_card_view_imageView_group);
            cardTitle = (TextView) v.findViewById(R.id.group_card_view_textView_name_title);
            textFollow = (TextView) v.findViewById(R.id.group_card_view_textView_follow);
            fab = (FloatingActionButton) v.findViewById(R.id.group_card_view_fab);
        }
    }

    /**
     * The request carries the group id, the current user's id and nickname, and the current date
     * as text.
     */
    private void sendJoinRequest(MobileServiceClient mClient, int position, final ViewHolder viewHolder) {
        ChatGroupUpdate chatGroupUpdate = new ChatGroupUpdate();
        chatGroupUpdate.setGroupId(getItem(position).getId());
        chatGroupUpdate.setUserId(Home.USER_ID);
        chatGroupUpdate.setUserNickname(Home.USER_NICKNAME);
        chatGroupUpdate.setDateTxt(DateUtilities.getTextDateNow());
        mClient.invokeApi("JoinChannel", chatGroupUpdate, ChatGroupUpdate.class, new ApiOperationCallback<ChatGroupUpdate>() {
            @Override
            public void onCompleted(ChatGroupUpdate group, Exception error, ServiceFilterResponse serviceFilterResponse) {
                if (error != null) {
                    DialogUtilities.showMessage(context,
                            context.getString(R.string.app_name), context.getString(R.string.error));
                } else {
                    setFabUnfollow(viewHolder);
                    // Fetching messages again refreshes the local data that the next bind reads
                    // for membership.
                    WipetServer.getChatMessages(context, Home.USER_ID);
                }

            }
        });
    }

    /**
     * The context parameter is the one used inside the callback; the adapter passes its own field
     * here.
     */
    private void unfollowGroup(String groupId, String userId, String userNickname, String userNicknameToDelete,
                               MobileServiceClient mClient, final Context context, final ViewHolder viewHolder) {
        ChatGroupUpdate chatGroupUpdate = new ChatGroupUpdate();
        chatGroupUpdate.setGroupId(groupId);
        chatGroupUpdate.setUserId(userId);
        chatGroupUpdate.setUserNickname(userNickname);
        chatGroupUpdate.setUserNicknameToDelete(userNicknameToDelete);
        mClient.invokeApi("ExitChannel", chatGroupUpdate, ChatGroupUpdate.class, new ApiOperationCallback<ChatGroupUpdate>() {
            @Override
            public void onCompleted(ChatGroupUpdate group, Exception error, ServiceFilterResponse serviceFilterResponse) {
                if (error != null) {
                    DialogUtilities.showMessage(context, context.getString(R.string.app_name),
                            context.getString(R.string.error));
                } else {

                    setFabFollow(viewHolder);
                    WipetServer.getChatMessages(context, Home.USER_ID);
                }
            }
        });
    }

    /**
     * Decodes the icon resource on every call and sets the matching label.
     */
    private void setFabUnfollow(ViewHolder viewHolder){
        Bitmap unfollowBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_clear_white_48dp);
        viewHolder.fab.setImageBitmap(unfollowBitmap);
        viewHolder.textFollow.setText(context.getString(R.string.channel_unfollow));
    }

    private void setFabFollow(ViewHolder viewHolder){
        Bitmap followBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_done_white_24dp);
        viewHolder.fab.setImageBitmap(followBitmap);
        viewHolder.textFollow.setText(context.getString(R.string.channel_follow));
    }

}
