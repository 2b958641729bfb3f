package com.gallatro.utilities;

import android.content.Context;

import com.gallatro.database.PetFriendly;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.sqlite.DBSqlite;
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
