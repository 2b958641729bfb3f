/*
 * Robolectric tests that drive the chat screens the way a user would, against an in-process Server
 * that is reset before every test. The accounts helper signs users up through Session and records
 * each nickname's server id in ids; befriend, group, login and the server helpers all depend on
 * those ids, so accounts must run first. login stands for another phone opening Home; click and
 * send let posted work settle, and start builds whichever activity the app launched last from its
 * intent. The inbox and groups helpers query the server directly, to check what was actually
 * delivered rather than only what the screen shows.
 */
package com.gallatro.chat;

import static com.gallatro.wipet.Session.befriend;
import static com.gallatro.wipet.Session.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.ContextMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.gallatro.database.ChatGroup;
import com.gallatro.database.ChatGroupUser;
import com.gallatro.friends.FriendInfo;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DateUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.IntentsUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.MenuItems;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Session;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import petserver.Server;

/**
 * Chats: one-to-one chat, the chats list, groups, pictures in chats, group info and members.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    /**
     * The Robolectric application; started activities and broadcasts are read from its shadow.
     */
    private Application app;
    /**
     * Maps a nickname to its server user id and is filled by accounts. A nickname that was never
     * passed to accounts maps to null.
     */
    private final Map<String, String> ids = new HashMap<>();

    /**
     * Clears the server first, then local data, so no account, message or group carries over from
     * an earlier test.
     */
    @Before
    public void setUp() {
        Server.reset();
        Session.clearAppData();
        app = RuntimeEnvironment.getApplication();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void oneToOneChatIsSentFetchedAndAnswered() throws Exception {
        // Both accounts need a pet on the server and must be friends before the new-message list
        // offers bo.
        accounts("ana", "bo");
        befriend("ana", "bo");
        Home home = login("ana");
        openChats(home);
        home.findViewById(R.id.chat_home_view_fab_menu1_new_chat).performClick();
        NewMessage newMessage = start(NewMessage.class);
        click((ListView) newMessage.findViewById(R.id.new_message_listView_friends), 0);
        ChatWithFriend chat = start(ChatWithFriend.class);
        send(chat, "Hello bo");
        // The sent message shows once in ana's conversation. It then waits in bo's server inbox,
        // while ana's inbox stays empty because the sender gets no copy.
        assertEquals(1, messages(chat).getAdapter().getCount());
        assertEquals("Hello bo", inbox("bo").get(0).getAsJsonObject().get("message").getAsString());
        assertEquals(0, inbox("ana").size());

        // bo on another phone: the chats list fetches the message and shows it as one conversation
        // with one unread message.
        home = login("bo");
        openChats(home);
        ListView list = chatList(home);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ana", text(row, R.id.chats_list_item_text));
        assertEquals("Hello bo", text(row, R.id.chats_list_item_text_secondary));
        assertEquals("1", text(row, R.id.chat_list_item_textView_count));
        click(list, 0);
        // Opening the row starts the chat, which shows the fetched message; bo's answer then
        // reaches ana's inbox.
        ChatWithFriend answer = start(ChatWithFriend.class);
        assertEquals(1, messages(answer).getAdapter().getCount());
        send(answer, "Hi ana");
        assertEquals("Hi ana", inbox("ana").get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void chatsListIsNewestFirstAndAFriendsHistoryIsDeleted() throws Exception {
        accounts("ana", "bo", "cy");
        befriend("ana", "bo");
        befriend("ana", "cy");
        serverMessage("bo", "ana", "from bo");
        // Spaces out the server messages in time, so the newest-first order the test checks is
        // unambiguous.
        Thread.sleep(1100);
        serverMessage("cy", "ana", "from cy");
        Thread.sleep(1100);
        Home home = login("ana");
        // ana writes to bo before her phone has fetched bo's message: the messages cross.
        ActivityController<ChatWithFriend> chat = Robolectric.buildActivity(ChatWithFriend.class,
                new Intent(app, ChatWithFriend.class).putExtra("friendname", "bo").putExtra("nickname", "ana")).setup();
        send(chat.get(), "crossing");
        // The chat is torn down fully, so the chats list built next reads only stored state.
        chat.pause().stop().destroy();
        openChats(home);
        ListView list = chatList(home);
        // bo's conversation comes first because ana's "crossing" is the newest message. Its count
        // is 1, for bo's message only; ana's own message does not add to it.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("bo", text(first, R.id.chats_list_item_text));
        assertEquals("crossing", text(first, R.id.chats_list_item_text_secondary));
        assertEquals("1", text(first, R.id.chat_list_item_textView_count));
        assertEquals("cy", text(list.getAdapter().getView(1, null, list), R.id.chats_list_item_text));

        // The long-click asks for confirmation, and the positive button deletes bo's conversation,
        // leaving only cy.
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("cy", ((ChatConversation) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void aGroupIsCreatedWithItsNameAndChosenFriends() throws Exception {
        accounts("ana", "bo");
        befriend("ana", "bo");
        Home home = login("ana");
        openChats(home);
        home.findViewById(R.id.chat_home_view_fab_menu1_new_group).performClick();
        NewChatGroupFirst first = start(NewChatGroupFirst.class);
        EditText name = (EditText) first.findViewById(R.id.new_chat_group_editText_group_name);
        first.findViewById(R.id.new_chat_group_button_next).performClick();
        // With no name typed, next shows the empty-name error and does not move on.
        assertEquals(first.getString(R.string.group_name_empty), String.valueOf(name.getError()));
        // At 32 characters this name is rejected with the other name error.
        name.setText("A name much too long for a group");
        first.findViewById(R.id.new_chat_group_button_next).performClick();
        assertEquals(first.getString(R.string.group_name_error), String.valueOf(name.getError()));
        name.setText("Walkers");
        // Request code 100 delivers a picked 60 by 40 picture, and the test waits until its
        // background processing has ended before going on.
        first.onActivityResult(100, Activity.RESULT_OK, Session.pickedPicture(60, 40));
        waitFor(() -> !first.processingPicture);
        first.findViewById(R.id.new_chat_group_button_next).performClick();

        // Recreating the second step checks that it survives a rotation with its intent.
        NewChatGroupSecond second = startRotated(NewChatGroupSecond.class);
        second.findViewById(R.id.new_chat_group_second_button_create).performClick();
        settle();
        // Creating with no friend ticked shows an error toast, and the server gets no group.
        assertEquals(second.getString(R.string.error) + ": " + second.getString(R.string.chat_group_no_people_error),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, groups("ana").size());
        ListView friends = (ListView) second.findViewById(R.id.new_chat_group_second_listView_friends);
        ((CheckBox) friends.getAdapter().getView(0, null, friends).findViewById(R.id.list_friends_check_item_checkBox)).setChecked(true);
        second.findViewById(R.id.new_chat_group_second_button_create).performClick();
        settle();
        // A successful create finishes both steps of the flow.
        assertTrue(second.isFinishing());
        assertTrue(first.isFinishing());
        JsonObject group = groups("bo").get(0).getAsJsonObject();
        assertEquals("Walkers", group.get("name").getAsString());
        assertNotNull(group.get("groupPicture").getAsString());

        // The chats list still open shows the new group.
        assertEquals("Walkers", ((ChatConversation) chatList(home).getAdapter().getItem(0)).getTitle());
        // bo's phone fetches the group from the server, not from ana's local data.
        home = login("bo");
        openChats(home);
        assertEquals("Walkers", ((ChatConversation) chatList(home).getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void aGroupMessageReachesEveryOtherMember() throws Exception {
        accounts("ana", "bo", "cy");
        String groupId = group("ana", "Park", "bo", "cy");
        // Lets the group's creation time differ from the later fetch, so the date check below can
        // tell the two apart.
        Thread.sleep(1100);
        Home home = login("ana");
        ChatWithGroup chat = openGroup(home, 0);
        // The cursor shown before sending must be closed afterwards, because the adapter changes
        // to a new cursor.
        Cursor shown = ((CursorAdapter) messages(chat).getAdapter()).getCursor();
        send(chat, "See you at 5");
        assertTrue(shown.isClosed());
        assertEquals("See you at 5", inbox("bo").get(0).getAsJsonObject().get("message").getAsString());
        // Each other member's copy carries the group id, which is how the message is tied to the
        // group.
        assertEquals(groupId, inbox("cy").get(0).getAsJsonObject().get("groupId").getAsString());
        // The sender gets no copy of a group message either.
        assertEquals(0, inbox("ana").size());

        home = login("cy");
        openChats(home);
        ListView list = chatList(home);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Park", text(row, R.id.chats_list_item_text));
        assertEquals("1", text(row, R.id.chat_list_item_textView_count));
        click(list, 0);
        // cy's messages: the first row is the notice that cy was added, and the last row is ana's
        // message with its sender.
        ListView messages = messages(start(ChatWithGroup.class));
        // The "added" notice is dated with the group's creation, not with the fetch.
        View notice = messages.getAdapter().getView(0, null, messages);
        assertEquals(app.getString(R.string.group_readded_notification), text(notice, R.id.chat_message_item_text));
        long created = Server.parseDate(groups("cy").get(0).getAsJsonObject().get("createdAt").getAsString());
        assertEquals(DateUtilities.getTextDate(new Date(created)), text(notice, R.id.chat_message_item_date));
        View last = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
        assertEquals("See you at 5", text(last, R.id.chat_message_item_text));
        assertEquals("ana", text(last, R.id.chat_message_item_from));
    }

    @Test
    public void aPictureIsSentToAGroupAndOpensFullScreen() throws Exception {
        accounts("ana", "bo");
        group("ana", "Park", "bo");
        Home home = login("ana");
        ChatWithGroup chat = openGroup(home, 0);
        // The attach action asks the system for content, that is, a picture picker.
        shadowOf(chat).clickMenuItem(R.id.action_attach_picture);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(chat).getNextStartedActivityForResult().intent.getAction());
        chat.onActivityResult(100, Activity.RESULT_OK, Session.pickedPicture(60, 40));
        // Only created, not started, so the test can check the send button before any processing
        // has run.
        ActivityController<SendPicture> picture = Robolectric.buildActivity(SendPicture.class, shadowOf(app).getNextStartedActivity()).create();
        SendPicture sendPicture = picture.get();
        // Send waits until the picture is ready to go with the message.
        assertFalse(sendPicture.findViewById(R.id.send_picture_view_button_send).isEnabled());
        picture.start().resume().visible();
        waitFor(() -> sendPicture.findViewById(R.id.send_picture_view_button_send).isEnabled());
        sendPicture.findViewById(R.id.send_picture_view_button_send).performClick();
        settle();
        JsonObject sent = inbox("bo").get(0).getAsJsonObject();
        assertNotNull(sent.get("picture").getAsString());

        home = login("bo");
        openChats(home);
        click(chatList(home), 0);
        ChatWithGroup received = start(ChatWithGroup.class);
        ListView messages = messages(received);
        View pictureRow = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
        pictureRow.findViewById(R.id.chat_message_item_picture).performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        // The full-screen intent names the picture's file, and marks it as received by setting the
        // sent flag to false; the default of true makes the check require the extra to be present
        // and false.
        assertEquals(sent.get("fileName").getAsString(), full.getStringExtra("com.gallatro.picture_name"));
        assertFalse(full.getBooleanExtra("com.gallatro.picture_sent", true));
        ChatImageFullScreen screen = Robolectric.buildActivity(ChatImageFullScreen.class, full).setup().get();
        ImageView image = (ImageView) screen.findViewById(R.id.chat_image_view_image);
        // Width 60 matches the picked 60 by 40 picture, so the full-screen view shows the whole
        // image.
        assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void groupInfoShowsMembersAndTheAdminRenamesAddsAndRemoves() throws Exception {
        accounts("ana", "bo", "cy");
        // cy is ana's friend but not in the group, so she is the only one offered when adding
        // members.
        befriend("ana", "cy");
        String groupId = group("ana", "Park", "bo");
        Home home = login("ana");
        ChatWithGroup chat = openGroup(home, 0);
        shadowOf(chat).clickMenuItem(R.id.action_group_info);
        ChatGroupInfo info = start(ChatGroupInfo.class);
        assertEquals("Park", String.valueOf(((CollapsingToolbarLayout) info.findViewById(R.id.chat_group_info_toolbar_layout)).getTitle()));
        LinearLayout members = (LinearLayout) info.findViewById(R.id.content_chat_group_info_linear_layout_members);
        // Two participants: ana, the creator, and bo.
        assertEquals("2", text(info.getWindow().getDecorView(), R.id.content_chat_group_info_text_number_participants));
        View anaRow = members.getChildAt(0);
        View boRow = members.getChildAt(1);
        // ana's own row comes first, labelled as "you", and only her row shows the admin badge.
        assertEquals(info.getString(R.string.group_member_you), text(anaRow, R.id.friens_list_item_text));
        assertEquals(View.VISIBLE, anaRow.findViewById(R.id.friends_list_item_admin).getVisibility());
        assertFalse(boRow.findViewById(R.id.friends_list_item_admin).getVisibility() == View.VISIBLE);

        info.findViewById(R.id.chat_group_info_view_image_group).performClick();
        // A new group picture is stored both on the server, where bo sees it, and locally under
        // the group id.
        info.onActivityResult(100, Activity.RESULT_OK, Session.pickedPicture(60, 40));
        waitFor(() -> ImageUtilities.loadGroupImageFromStorage(groupId, app) != null);
        assertNotNull(groups("bo").get(0).getAsJsonObject().get("groupPicture").getAsString());
        assertNotNull(ImageUtilities.loadGroupImageFromStorage(groupId, app));

        ((Switch) info.findViewById(R.id.content_chat_group_info_switch_notifications)).setChecked(true);
        assertTrue(new DBSqlite(app).isGroupInSilence(groupId));

        info.findViewById(R.id.chat_group_info_fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Dog park");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Dog park", groups("bo").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Dog park", new DBSqlite(app).getGroupName(groupId));
        // Renaming finishes the info screen, and the next start picks up the copy it launched in
        // its place.
        assertTrue(info.isFinishing());
        info = start(ChatGroupInfo.class);

        info.findViewById(R.id.content_chat_group_info_add_members).performClick();
        AddMemberToGroup add = startRotated(AddMemberToGroup.class);
        ListView friends = (ListView) add.findViewById(R.id.new_message_listView_friends);
        // The add list holds only friends who are not already members, which here is cy alone.
        assertEquals(1, friends.getAdapter().getCount());
        assertEquals("cy", text(friends.getAdapter().getView(0, null, friends), R.id.friens_list_item_text));
        // One click adds cy and finishes the screen; the server then lists 3 members and cy is
        // stored locally.
        click(friends, 0);
        assertTrue(add.isFinishing());
        assertEquals(3, groups("ana").get(0).getAsJsonObject().getAsJsonArray("members").size());
        assertTrue(new DBSqlite(app).isUserInGroup("cy", groupId));
        info = start(ChatGroupInfo.class);

        members = (LinearLayout) info.findViewById(R.id.content_chat_group_info_linear_layout_members);
        // Clicking a member row sets which member the following context action applies to; row 1
        // is bo here.
        members.getChildAt(1).performClick();
        info.onContextItemSelected(new RoboMenuItem(R.id.action_delete_group_member));
        settle();
        // Removing bo deletes the group from bo's server list and removes bo from the local
        // members.
        assertEquals(0, groups("bo").size());
        assertFalse(new DBSqlite(app).isUserInGroup("bo", groupId));
        info = start(ChatGroupInfo.class);
        members = (LinearLayout) info.findViewById(R.id.content_chat_group_info_linear_layout_members);
        // After bo is removed, row 1 is cy, and the info action opens her friend profile.
        members.getChildAt(1).performClick();
        info.onContextItemSelected(new RoboMenuItem(R.id.action_show_member_info));
        Intent friendInfo = shadowOf(app).getNextStartedActivity();
        assertEquals(FriendInfo.class.getName(), friendInfo.getComponent().getClassName());
        assertEquals("cy", friendInfo.getStringExtra("friendname"));
    }

    @Test
    public void aMemberLeavesAndOnlyGetsTheMemberMenu() throws Exception {
        accounts("ana", "bo", "cy");
        String groupId = group("ana", "Park", "bo", "cy");
        Home home = login("bo");
        openChats(home);
        // bo is an ordinary member, so the add-members entry is hidden.
        ChatGroupInfo info = Robolectric.buildActivity(ChatGroupInfo.class, new Intent(app, ChatGroupInfo.class)
                .putExtra("groupId", groupId).putExtra("isChannel", false)).setup().get();
        assertEquals(View.GONE, info.findViewById(R.id.content_chat_group_info_add_members).getVisibility());
        // An ordinary group, and bo has no professional place: no admin actions for him.
        View cyRow = ((LinearLayout) info.findViewById(R.id.content_chat_group_info_linear_layout_members)).getChildAt(2);
        // Builds the context menu directly to check which actions a non-admin is offered.
        ContextMenu menu = new ContextMenuBuilder(info);
        info.onCreateContextMenu(menu, cyRow, null);
        assertNotNull(menu.findItem(R.id.action_show_member_info));
        assertNull(menu.findItem(R.id.action_delete_group_member));

        // Leaving finishes the screen, removes bo from the server group, which keeps ana and cy,
        // and deletes the group from bo's local data.
        info.findViewById(R.id.content_chat_group_info_button_exit).performClick();
        settle();
        assertTrue(info.isFinishing());
        assertEquals(0, groups("bo").size());
        assertEquals(2, groups("ana").get(0).getAsJsonObject().getAsJsonArray("members").size());
        assertFalse(new DBSqlite(app).isInGroup(groupId));
    }

    @Test
    public void aGroupsSecondAdminMayAddMembers() throws Exception {
        // The group is stored only on bo's phone, with no server call, so only the local
        // permissions decide the outcome.
        accounts("ana", "bo");
        login("bo");
        ChatGroup group = new ChatGroup();
        group.setId("g1");
        group.setName("Park");
        ArrayList<ChatGroupUser> members = new ArrayList<>();
        for (String nickname : new String[] {"ana", "bo"}) {
            ChatGroupUser admin = new ChatGroupUser();
            admin.setNickname(nickname);
            // Both members get permission 10, so bo holds the same rank as ana.
            admin.setPermisions(10);
            members.add(admin);
        }
        group.setMembers(members);
        new DBSqlite(app).storeGroup(group, app, "bo", "");
        ChatGroupInfo info = Robolectric.buildActivity(ChatGroupInfo.class, new Intent(app, ChatGroupInfo.class)
                .putExtra("groupId", "g1").putExtra("isChannel", false)).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.content_chat_group_info_add_members).getVisibility());
    }

    @Test
    public void aMemberRemovedOnTheServerLosesTheGroupAtTheNextFetch() throws Exception {
        accounts("ana", "bo");
        String groupId = group("ana", "Park", "bo");
        Home home = login("bo");
        openChats(home);
        assertTrue(new DBSqlite(app).isInGroup(groupId));
        JsonObject update = new JsonObject();
        update.addProperty("groupId", groupId);
        update.addProperty("userId", ids.get("ana"));
        update.addProperty("userNicknameToDelete", "bo");
        // The removal is made on the server directly, as another phone would do it, while bo's
        // phone still holds the group.
        Server.get().call("DeleteMemberFromGroup", update);
        // The next fetch of the chats list drops the group locally and leaves the list empty.
        openChats(home);
        assertFalse(new DBSqlite(app).isInGroup(groupId));
        assertEquals(0, chatList(home).getAdapter().getCount());
    }

    @Test
    public void groupInfoRestartsOnceOnARefreshAndNotWhilePaused() throws Exception {
        accounts("ana", "bo");
        String groupId = group("ana", "Park", "bo");
        openChats(login("ana"));
        ActivityController<ChatGroupInfo> info = Robolectric.buildActivity(ChatGroupInfo.class,
                new Intent(app, ChatGroupInfo.class).putExtra("groupId", groupId)).setup();
        // Ends paused, having resumed once in between.
        info.pause().resume().pause();
        // Clears earlier starts so that the checks below see only starts caused by the refresh.
        shadowOf(app).clearNextStartedActivities();
        IntentsUtilities.sendRefreshGroupInfoIntent(app);
        settle();
        // A refresh received while paused restarts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        info.resume();
        IntentsUtilities.sendRefreshGroupInfoIntent(app);
        settle();
        assertEquals(ChatGroupInfo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After resuming, one refresh restarts the screen exactly once, even though it was resumed
        // twice.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    /** Accounts, each with a pet kept on the server (chats are for pet owners). */
    private void accounts(String... nicknames) throws Exception {
        for (String nickname : nicknames) {
            // Each signUp leaves that account's id in Preferences, which is read right after and
            // before the next sign-up replaces it.
            Session.signUp(nickname);
            String id = new Preferences(app).getUserId();
            ids.put(nickname, id);
            Session.serverPet(id, "Pet of " + nickname);
        }
    }

    /** A group made on the server by its creator, with these members. */
    private String group(String creator, String name, String... members) throws Exception {
        // The creator is sent by server id and the members by nickname; the server's reply gives
        // the new group's id.
        JsonObject group = new JsonObject();
        group.addProperty("creatorUserId", ids.get(creator));
        group.addProperty("name", name);
        JsonArray list = new JsonArray();
        for (String member : members) {
            JsonObject user = new JsonObject();
            user.addProperty("nickname", member);
            list.add(user);
        }
        group.add("members", list);
        // The returned id is what local lookups and image storage use for the group.
        return Server.get().call("CreateChatGroup", group).getAsJsonObject().get("id").getAsString();
    }

    private void serverMessage(String from, String to, String text) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("fromId", ids.get(from));
        message.addProperty("to", to);
        message.addProperty("message", text);
        Server.get().call("SendChatMessage", message);
    }

    private JsonArray inbox(String nickname) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("userId", ids.get(nickname));
        // Returns the messages the server holds for this account; each test reads them to check
        // delivery.
        return Server.get().call("GetChatMessages", body).getAsJsonArray();
    }

    private JsonArray groups(String nickname) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("userId", ids.get(nickname));
        // Returns the groups the server lists for this account, with their members, name and
        // picture.
        return Server.get().call("GetChatGroups", body).getAsJsonArray();
    }

    /** Another phone, logged in as this account, on its Home. */
    private Home login(String nickname) {
        // Switches the local session to this account before Home starts, so onCreate reads that
        // account's ids.
        Session.switchTo(nickname);
        return Session.startHome();
    }

    private void openChats(Home home) {
        ListView drawer = (ListView) home.findViewById(R.id.home_view_drawer_list);
        // Uses the chats row index from MenuItems; these accounts have no professional row
        // inserted before it.
        click(drawer, MenuItems.CHATS_SCREEN_POSITION);
    }

    private ChatWithGroup openGroup(Home home, int position) {
        openChats(home);
        click(chatList(home), position);
        return start(ChatWithGroup.class);
    }

    private ListView chatList(Home home) {
        return (ListView) home.findViewById(R.id.chat_friends_list);
    }

    private ListView messages(Activity chat) {
        return (ListView) chat.findViewById(R.id.chat_friend_listView_messages);
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_friend_editText_message)).setText(text);
        chat.findViewById(R.id.chat_friend_button_send).performClick();
        settle();
    }

    private void click(ListView list, int position) {
        // The row view is built fresh from the adapter and passed in, with the position also used
        // as the id; settle then runs the work the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** The activity the app started last, built from the intent it was started with. */
    private <T extends Activity> T start(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its views are ready.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** As start, then recreated as after a rotation. */
    private <T extends Activity> T startRotated(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // recreate destroys and rebuilds the activity, as a configuration change does.
        return Robolectric.buildActivity(type, intent).setup().recreate().get();
    }

    private static String text(View parent, int id) {
        // String.valueOf turns the CharSequence into a String for comparison.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /** Waits, in a bounded loop, for a picture's background processing to show its result. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries at most 300 times at 10 ms each, about 3 seconds, idling the main looper so that
        // posted results land. It returns without failing if the condition never holds, leaving
        // the later assertions to report it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }
}
