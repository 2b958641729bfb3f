/*
 * Sends app-wide broadcasts that tell other screens to refresh or that a task has finished. Each
 * sender builds an Intent with a fixed action string, wraps it in a broadcast PendingIntent with
 * its own request code, and fires it at once with send(). If the PendingIntent has been cancelled,
 * the stack trace is printed and an info line is logged from string resources. The two senders
 * that attach an extra build their own Intent; the rest use sendIntent.
 */
package com.gallatro.utilities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gallatro.wipet.R;

public class IntentsUtilities {

    /**
     * These action strings are public so receivers can register for the same actions. Senders
     * without a constant keep their action only as a local literal.
     */
    public static final String PICTURE_PROCESSING_FINISH = "com.gallatro.intent.picture_processing_finish";
    public static final String REFRESH_PRIVACY_SETTINGS = "com.gallatro.intent.refresh_privacy_settings";
    public static final String REFRESH_CHAT_MESSAGE = "com.gallatro.intent.refresh_chat_message";
    public static final String REFRESH_PETS = "com.gallatro.intent.refresh_pets";
    public static final String REFRESH_SHADOW_ZONES = "com.gallatro.intent.refresh_shadow_zones";
    public static final String CHAT_GROUP_CREATED = "com.gallatro.intent.chat_group_created";
    /**
     * Unlike the constants above, this action has no package-style prefix, so a receiver must
     * register this exact string.
     */
    public static final String CHAT_GROUP_APP_USER_DELETED = "chatGroupAppUserDeleted";


    /**
     * Each wrapper only picks an action string and a request code, then delegates to sendIntent.
     * Every sender in this class uses a different request code.
     */
    public static void sendRefreshGroupInfoIntent(Context context) {
        String stringCode = "chatGroupUpdated";
        int requestC = 711124121;
        sendIntent(context, stringCode, requestC );
    }

    public static void sendUserDeletedFromGroupIntent(Context context, String groupId) {
        Intent i = new Intent(CHAT_GROUP_APP_USER_DELETED);

        i.putExtra("groupId",groupId);
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this call's extras, so
        // the groupId delivered is the one passed now, not one from an earlier call.
        PendingIntent pi = PendingIntent.getBroadcast(context, 348724121, i, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            Log.i(context.getString(R.string.error), context.getString(R.string.error_sending_intent));
        }
    }

    public static void sendRefreshChatsHomeIntent(Context context) {
        String stringCode = "refresChatHome";
        int requestC = 985327101;
        sendIntent(context, stringCode, requestC );
    }

    public static void sendRefreshChatIntent(Context context) {
        String stringCode = "com.gallatro.intent.REFRESH_CHAT";
        int requestC = 325667010;
        sendIntent(context, stringCode, requestC );
    }

    public static void sendRefreshHomeMenuIntent(Context context) {
        String stringCode = "refreshMenu";
        int requestC = 287444283;
        sendIntent(context, stringCode, requestC );
    }

    public static void sendOpenMenuIntent(Context context) {
        String stringCode = "com.gallatro.open_lateral_menu";
        int requestC = 163444293;
        sendIntent(context, stringCode, requestC );
    }

    public static void sendRefreshPrivacySettings(Context context) {
        String stringCode = REFRESH_PRIVACY_SETTINGS;
        int requestC = 833422793;
        sendIntent(context, stringCode, requestC );
    }

    public static void sendRefreshShadowZones(Context context) {
        String stringCode = REFRESH_SHADOW_ZONES;
        int requestC = 620422412;
        sendIntent(context, stringCode, requestC );
    }

    public static void sendRefreshChatMessage(Context context) {
        String stringCode = REFRESH_CHAT_MESSAGE;
        int requestC = 133772212;
        sendIntent(context, stringCode, requestC );
    }

    public static void sendRefreshPets(Context context) {
        String stringCode = REFRESH_PETS;
        int requestC = 287574213;
        sendIntent(context, stringCode, requestC );
    }

    public static void sendFinishChatGroupCreation(Context context) {
        String stringCode = CHAT_GROUP_CREATED;
        int requestC = 485697730;
        sendIntent(context, stringCode, requestC );
    }


    /**
     * Sends the encoded picture as an extra twice: first through the PendingIntent broadcast, then
     * through LocalBroadcastManager with the same Intent object. The local send happens even when
     * the PendingIntent send fails.
     */
    public static void sendPictureProcessingFinish(Context context, String encodedPicture) {
        Intent i = new Intent(PICTURE_PROCESSING_FINISH);

        i.putExtra("com.gallatro.extra.picture", encodedPicture);
        PendingIntent pi = PendingIntent.getBroadcast(context, 133124264, i, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            Log.i(context.getString(R.string.error), context.getString(R.string.error_sending_intent));
        }
        // The pet screens listen to the local copy below API 33.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private static void sendIntent(Context context, String stringCode, int requestC){
        Intent i = new Intent(stringCode);
        // With flags 0, a matching existing PendingIntent is reused as it is. These intents carry
        // no extras, so reuse does not change what is delivered.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestC, i, 0);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            Log.i(context.getString(R.string.error), context.getString(R.string.error_sending_intent));
        }
    }
}
