/*
 * Wraps shared server calls in static methods that build a request, call invokeApi and act in the
 * callback. On success they write the answer into DBSqlite, store pictures through ImageUtilities
 * and send broadcasts through IntentsUtilities. The group edits and updateChannelMode show
 * failures as a toast through ServerErrorCodes. The chat sync chains GetChatGroups and then
 * GetChatMessages, so membership is settled before messages are filtered by it, and it keeps a
 * last-update time in Preferences between runs.
 */
package com.gallatro.utilities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.gallatro.chat.ChatConversation;
import com.gallatro.database.ChatGroup;
import com.gallatro.database.ChatGroupUpdate;
import com.gallatro.database.ChatGroupUser;
import com.gallatro.database.ChatMessage;
import com.gallatro.database.Friend;
import com.gallatro.database.FriendRequest;
import com.gallatro.database.Pet;
import com.gallatro.database.PetFriendly;
import com.gallatro.database.WipetUser;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.settings.Codes;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

import java.util.ArrayList;

/**
 * Server calls that several screens share, each through Home.mClient; what the server answers is
 * kept in the local database and announced with the broadcasts the screens listen to.
 */
public class WipetServer {

    /**
     * Fetches what the user has not received yet: first the groups (new ones are stored, changed
     * ones updated, those the user is no longer in deleted), then the messages newer than the last
     * fetch, with their pictures. Then the chats list and the open chat are told to refresh.
     */
    public static void getChatMessages(Context context, final String userId) {
        // The callbacks run after this returns, so they hold the application context rather than a
        // screen that may close meanwhile.
        final Context appContext = context.getApplicationContext();
        JsonObject request = new JsonObject();
        request.addProperty("userId", userId);
        Home.mClient.invokeApi("GetChatGroups", request, ChatGroup[].class, new ApiOperationCallback<ChatGroup[]>() {
            @Override
            public void onCompleted(ChatGroup[] groups, Exception exception, ServiceFilterResponse response) {
                if (exception == null) {
                    storeGroups(appContext, groups);
                }
                // Runs even when the group call failed, so messages still arrive, filtered against
                // the groups stored by earlier syncs.
                getNewMessages(appContext, userId);
            }
        });
    }

    private static void storeGroups(Context context, ChatGroup[] groups) {
        DBSqlite db = new DBSqlite(context);
        String nickname = new Preferences(context).getUserNickname();
        ArrayList<String> groupIds = new ArrayList<String>();
        for (ChatGroup group : groups) {
            groupIds.add(group.getId());
            if (!db.isInGroup(group.getId())) {
                // A group carrying a pet-friendly place is stored as a channel; its creation date
                // becomes local text, or empty text when it has none.
                if (group.getPetFriendly() != null) {
                    db.storeChannel(group, context, nickname, DateUtilities.getTextDate(group.getCreatedAt()));
                } else {
                    db.storeGroup(group, context, nickname, DateUtilities.getTextDate(group.getCreatedAt()));
                }
            } else if (isGroupChanged(db, group)) {
                db.updateGroup(context, group, group.getId());
            } else if (group.getGroupPicture() != null) {
                ImageUtilities.saveGroupImageToInternalStorage(group.getId(), group.getGroupPicture(), context);
            }
        }
        // Every local chat whose group id the answer no longer lists is deleted and announced, so
        // an empty answer removes every stored group.
        for (ChatConversation chat : db.getChatConversations(context)) {
            String groupId = chat.getGroupId();
            // Chats without a group id are skipped.
            if (groupId != null && !groupId.equals("") && !groupIds.contains(groupId)) {
                db.deleteGroup(groupId);
                IntentsUtilities.sendUserDeletedFromGroupIntent(context, groupId);
            }
        }
    }

    private static boolean isGroupChanged(DBSqlite db, ChatGroup group) {
        // A name change alone counts as a change, before members are compared.
        if (!group.getName().equals(db.getGroupName(group.getId()))) {
            return true;
        }
        ArrayList<String> stored = new ArrayList<String>();
        for (ChatGroupUser user : db.getGroupUsers(group.getId())) {
            // Each member becomes "<nickname> <permissions>", so a permission change shows as a
            // different entry.
            stored.add(user.getNickname() + " " + user.getPermisions());
        }
        ArrayList<String> members = new ArrayList<String>();
        if (group.getMembers() != null) {
            for (ChatGroupUser user : group.getMembers()) {
                members.add(user.getNickname() + " " + user.getPermisions());
            }
        }
        // Compares both ways with the order ignored: stored {x, y} and server {y, x} are equal,
        // and an entry repeated on one side alone does not count as a change.
        return !(stored.containsAll(members) && members.containsAll(stored));
    }

    private static void getNewMessages(final Context context, String userId) {
        final Preferences preferences = new Preferences(context);
        JsonObject request = new JsonObject();
        request.addProperty("userId", userId);
        // Asks only for messages after the time kept from the previous fetch.
        request.addProperty("lastUpdate", preferences.getChatMessagesLastUpdate());
        Home.mClient.invokeApi("GetChatMessages", request, ChatMessage[].class, new ApiOperationCallback<ChatMessage[]>() {
            @Override
            public void onCompleted(ChatMessage[] messages, Exception exception, ServiceFilterResponse response) {
                if (exception != null) {
                    return;
                }
                DBSqlite db = new DBSqlite(context);
                // Starts at 0 and becomes the newest message time in seconds; it counts messages
                // of groups the user has left, because it is taken before they are skipped.
                int lastUpdate = 0;
                for (ChatMessage message : messages) {
                    if (message.getLastUpdate() != null) {
                        lastUpdate = Math.max(lastUpdate, (int) (message.getLastUpdate().getTime() / 1000));
                    }
                    // Messages of a group the user has left are not kept.
                    if (message.getGroupId() != null && !db.isInGroup(message.getGroupId())) {
                        continue;
                    }
                    // A message with a file name carries a picture: its Base64 is saved as
                    // fileName.extension when it decodes, and the message is stored through
                    // addMessageFile either way.
                    if (message.getFileName() != null) {
                        Bitmap picture = ImageUtilities.getBitmapFromString(message.getPicture());
                        if (picture != null) {
                            ImageUtilities.saveImageToInternalStorage(picture, message.getFileName(), message.getFileExtension(), context);
                        }
                        db.addMessageFile(message, 1);
                    } else {
                        db.addMessage(message, 0);
                    }
                }
                // Saved even when the answer is empty, in which case the stored time becomes 0.
                preferences.setChatMessagesLastUpdate(lastUpdate);
                // Reached only after a successful fetch; a failed message call leaves the screens
                // and the stored time as they were.
                IntentsUtilities.sendRefreshChatsHomeIntent(context);
                IntentsUtilities.sendRefreshChatIntent(context);
            }
        });
    }

    /** An admin adds a friend to the group; the group as the server answers it is kept. */
    public static void addMemberToGroup(String groupId, String userId, String userNickname, String nicknameToAdd,
                                        MobileServiceClient client, Context context) {
        // groupUpdate stamps the group id, the acting user and the local current time; each call
        // then adds its own target nickname.
        ChatGroupUpdate update = groupUpdate(groupId, userId, userNickname);
        update.setUserNicknameToAdd(nicknameToAdd);
        // groupCallback writes the answered group over the local copy stored under groupId.
        client.invokeApi("AddMemberToGroup", update, ChatGroup.class, groupCallback(context, groupId));
    }

    /** An admin removes a member; the group as the server answers it is kept. */
    public static void deleteMemberFromGroup(String groupId, String userId, String userNickname, String nicknameToDelete,
                                             MobileServiceClient client, Context context) {
        ChatGroupUpdate update = groupUpdate(groupId, userId, userNickname);
        update.setUserNicknameToDelete(nicknameToDelete);
        client.invokeApi("DeleteMemberFromGroup", update, ChatGroup.class, groupCallback(context, groupId));
    }

    /** The user leaves the group (or unfollows the channel): it is deleted here and its screens close. */
    public static void exitGroup(String groupId, String userId, String userNickname, String nicknameToDelete,
                                 MobileServiceClient client, Context context) {
        ChatGroupUpdate update = groupUpdate(groupId, userId, userNickname);
        update.setUserNicknameToDelete(nicknameToDelete);
        // Leaving expects a ChatGroupUpdate, not a group, since the local group is then deleted
        // rather than updated.
        client.invokeApi("ExitGroup", update, ChatGroupUpdate.class, groupDeletedCallback(context, groupId));
    }

    /** The owner ends the channel: it is deleted here and its screens close. */
    public static void deleteChannel(String groupId, String userId, String userNickname,
                                     MobileServiceClient client, Context context) {
        ChatGroupUpdate update = groupUpdate(groupId, userId, userNickname);
        client.invokeApi("DeleteChannel", update, ChatGroupUpdate.class, groupDeletedCallback(context, groupId));
    }

    /** Renames the group or channel; the group as the server answers it is kept. */
    public static void updateGroupInfo(String groupId, String name, String userId, Context context,
                                       MobileServiceClient client) {
        ChatGroup group = new ChatGroup();
        group.setId(groupId);
        group.setName(name);
        group.setCreatorUserId(userId);
        client.invokeApi("UpdateGroupInfo", group, ChatGroup.class, groupCallback(context, groupId));
    }

    private static ChatGroupUpdate groupUpdate(String groupId, String userId, String userNickname) {
        ChatGroupUpdate update = new ChatGroupUpdate();
        update.setGroupId(groupId);
        update.setUserId(userId);
        update.setUserNickname(userNickname);
        // Local time as yyyy-MM-dd HH:mm:ss text.
        update.setDateTxt(DateUtilities.getTextDateNow());
        return update;
    }

    private static ApiOperationCallback<ChatGroup> groupCallback(final Context context, final String groupId) {
        return new ApiOperationCallback<ChatGroup>() {
            @Override
            public void onCompleted(ChatGroup group, Exception exception, ServiceFilterResponse response) {
                if (exception == null) {
                    // The groupId of the request, not the answer's id, selects the row to update.
                    new DBSqlite(context).updateGroup(context, group, groupId);
                } else {
                    // An empty title makes the toast show only the translated error.
                    DialogUtilities.showMessage(context, "", ServerErrorCodes.getError(exception.getMessage(), context));
                }
            }
        };
    }

    private static ApiOperationCallback<ChatGroupUpdate> groupDeletedCallback(final Context context, final String groupId) {
        return new ApiOperationCallback<ChatGroupUpdate>() {
            @Override
            public void onCompleted(ChatGroupUpdate result, Exception exception, ServiceFilterResponse response) {
                if (exception == null) {
                    // Deletes first and broadcasts after, so screens that reload on these
                    // broadcasts no longer find the group.
                    new DBSqlite(context).deleteGroup(groupId);
                    IntentsUtilities.sendUserDeletedFromGroupIntent(context, groupId);
                    IntentsUtilities.sendRefreshChatsHomeIntent(context);
                } else {
                    DialogUtilities.showMessage(context, "", ServerErrorCodes.getError(exception.getMessage(), context));
                }
            }
        };
    }

    /**
     * Fetches the profile of the user who sent a friend request (GetUserInfoV3) and keeps the
     * request with the sender's first pet and picture, then tells the screens
     * (refreshFriendRequests).
     */
    public static void getUserInfoFromServerAndStoreRequest(final Context context, final String from, final String to) {
        Friend sender = new Friend();
        // The request pairs the user's own id with the requester's nickname, so the server looks
        // up the sender.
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
                // Only the first pet's name, type and breed go with the request; with no pets, all
                // three stay null.
                if (!user.getPets().isEmpty()) {
                    Pet pet = user.getPets().get(0);
                    petName = pet.getName();
                    petType = pet.getPetType();
                    petBreed = pet.getBreed();
                }
                // The request is stored before the picture, so an undecodable picture still leaves
                // the request saved.
                new DBSqlite(context).addFriendRequest(from, to, FriendRequest.NO_RESPONSE, petName, petType, petBreed);
                Bitmap picture = ImageUtilities.getBitmapFromString(user.getPicture());
                if (picture != null) {
                    ImageUtilities.saveUserImageToInternalStorage(from, picture, context);
                }
                // Broadcasts only on success; a failed lookup stores nothing and tells no screen.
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
                    // Stores the mode from the object that was sent, not from the server's answer,
                    // under that object's id.
                    new DBSqlite(context).updateProfessionalPetFriendly(petFriendly.getId(), petFriendly.getChannelsMode());
                }
            }
        });
    }
}
