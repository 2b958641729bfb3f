package com.gallatro.utilities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.gallatro.database.Friend;
import com.gallatro.database.FriendRequest;
import com.gallatro.database.Pet;
import com.gallatro.database.PetFriendly;
import com.gallatro.database.WipetUser;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.settings.Codes;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

/**
 * Server calls that several screens share, each through Home.mClient; what the server answers is
 * kept in the local database and announced with the broadcasts the screens listen to.
 */
public class WipetServer {

    /**
     * Fetches the profile of the user who sent a friend request (GetUserInfoV3) and keeps the
     * request with the sender's first pet and picture, then tells the screens
     * (refreshFriendRequests).
     */
    public static void getUserInfoFromServerAndStoreRequest(final Context context, final String from, final String to) {
        Friend sender = new Friend();
        sender.setIdAppUser(Home.USER_ID);
        sender.setNickname(from);
        Home.mClient.invokeApi("GetUserInfoV3", sender, WipetUser.class, new ApiOperationCallback<WipetUser>() {
            @Override
            public void onCompleted(WipetUser user, Exception exception, ServiceFilterResponse response) {
                if (exception != null) {
                    return;
                }
                String petName = null;
                String petType = null;
                String petBreed = null;
                if (!user.getPets().isEmpty()) {
                    Pet pet = user.getPets().get(0);
                    petName = pet.getName();
                    petType = pet.getPetType();
                    petBreed = pet.getBreed();
                }
                new DBSqlite(context).addFriendRequest(from, to, FriendRequest.NO_RESPONSE, petName, petType, petBreed);
                Bitmap picture = ImageUtilities.getBitmapFromString(user.getPicture());
                if (picture != null) {
                    ImageUtilities.saveUserImageToInternalStorage(from, picture, context);
                }
                context.sendBroadcast(new Intent(Codes.REFRESH_FRIEND_REQUESTS));
            }
        });
    }

    /**
     * Sends the channels' mode of the professional place (UpdateChannelMode); once the server has
     * it, the local copy of the place keeps it too.
     */
    public static void updateChannelMode(final PetFriendly petFriendly, MobileServiceClient mClient, final Context context) {
        mClient.invokeApi("UpdateChannelMode", petFriendly, PetFriendly.class, new ApiOperationCallback<PetFriendly>() {
            @Override
            public void onCompleted(PetFriendly result, Exception exception, ServiceFilterResponse response) {
                if (exception != null) {
                    DialogUtilities.showMessage(context, context.getString(R.string.error),
                            ServerErrorCodes.getError(exception.getMessage(), context));
                } else {
                    new DBSqlite(context).updateProfessionalPetFriendly(petFriendly.getId(), petFriendly.getChannelsMode());
                }
            }
        });
    }
}
