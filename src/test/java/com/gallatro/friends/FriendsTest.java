/*
 * Exercises the friends features on Home and its activities under Robolectric, against the
 * in-process petserver.Server. Each test starts from a wiped server and phone with bob and alice
 * signed up, each with one pet, and alice logged in. The shared helpers open the friends screen,
 * send a request through the add dialog, and drive bob's side of accepting it. Tests move between
 * phones with Session.switchTo and call settle() after each tap, so server calls, toasts and list
 * reloads finish before anything is asserted. Results are checked both on screen and on the
 * server, through FriendsSupport.call or Server.get().call.
 */
package com.gallatro.friends;

import static com.gallatro.friends.FriendsSupport.openDrawer;
import static com.gallatro.friends.FriendsSupport.settle;
import static com.gallatro.friends.FriendsSupport.signUpWithPet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.chat.ChatWithFriend;
import com.gallatro.sqlite.DBSqlite;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import petserver.Server;

/**
 * Friends: requests sent and answered, the friends list, profiles, deleting and inviting.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Bob's server user id, captured in setUp; server-side checks such as GetFriendRequests need
     * the id, not the nickname.
     */
    private String bobId;

    @Before
    public void setUp() throws Exception {
        // Both the server and the phone's stored data are wiped, so accounts, requests and friends
        // from one test never reach the next.
        Server.reset();
        Session.clearAppData();
        // Bob is signed up first. Because signUpWithPet ends by switching to the new account,
        // alice, signed up last, is the one logged in when each test begins.
        bobId = signUpWithPet("bob", "Toby");
        signUpWithPet("alice", "Luna");
    }

    /**
     * Builds a new Home for whichever account is logged in. openDrawer settles, so the friends
     * list has been loaded when this returns.
     */
    private static Home friendsScreen() {
        Home home = Session.startHome();
        openDrawer(home, MenuItems.FRIENDS_SCREEN_POSITION);
        return home;
    }

    private static ListView friendsList(Home home) {
        return (ListView) home.findViewById(R.id.friends_home_view_list);
    }

    /**
     * The add button's dialog is expected to have a bare EditText as its custom view, hence the
     * cast. Confirming it starts the request, and settle() lets the server reply and its toast
     * arrive before the caller reads ShadowToast.
     */
    private static void requestByDialog(Home home, String nickname) {
        home.findViewById(R.id.friends_home_view_imageButton_add_chat).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(nickname);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Alice asks bob; bob's phone fetches the request, shows "+1" and accepts it. */
    private void befriend() {
        // Runs as the account logged in on entry, which is alice after setUp.
        requestByDialog(friendsScreen(), "bob");
        // From here the test is on bob's phone. After befriend returns, bob stays logged in, and
        // callers switch back if they need alice.
        Session.switchTo("bob");
        Home home = friendsScreen();
        // A fresh Home for bob fetches the pending request, and the badge shows one new request as
        // "+1".
        assertEquals("+1", ((TextView) home.findViewById(R.id.friends_home_view_textView_friend_requests_number)).getText().toString());
        home.findViewById(R.id.friends_home_view_imageButton_friend_requests).performClick();
        // The tap only records the intent it starts. Building the activity from that intent runs
        // FriendRequestsReceived as the app would.
        Intent next = shadowOf(home).getNextStartedActivity();
        FriendRequestsReceived received = Robolectric.buildActivity(FriendRequestsReceived.class, next).setup().get();
        ListView list = (ListView) received.findViewById(R.id.friend_requests_received_view_list);
        // Row 0 is alice's request. Its secondary text is her pet's name, taken from setUp.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("alice", ((TextView) row.findViewById(R.id.friend_requests_received_list_item_text)).getText().toString());
        assertEquals("Luna", ((TextView) row.findViewById(R.id.friend_requests_received_list_item_text_secondary)).getText().toString());
        row.findViewById(R.id.friend_requests_received_list_item_button_yes).performClick();
        // Waits for the accept call to finish, so the friendship exists on the server and in bob's
        // local database.
        settle();
    }

    @Test
    public void requestByNicknameIsKeptPendingAndListedAsSent() throws Exception {
        Home home = friendsScreen();
        requestByDialog(home, "bob");
        // A successful request gives a toast made of the "Friend request" title and the
        // confirmation text.
        assertEquals("Friend request: Friend request sent", ShadowToast.getTextOfLatestToast());

        // Checked on the server from bob's side, which shows the request really left alice's phone
        // and names her as the sender.
        JsonArray pending = (JsonArray) FriendsSupport.call("GetFriendRequests", "id", bobId);
        assertEquals(1, pending.size());
        assertEquals("alice", pending.get(0).getAsJsonObject().get("fromUserNickname").getAsString());

        // Built with no intent. It lists the requests of the logged-in account, still alice, and
        // its adapter items are the receivers' nicknames as plain strings.
        FriendRequestsSended sent = Robolectric.buildActivity(FriendRequestsSended.class).setup().get();
        ListView list = (ListView) sent.findViewById(R.id.friend_requests_sended_view_listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("bob", list.getAdapter().getItem(0));
    }

    /**
     * Covers three refusals in turn: an unknown nickname, one's own nickname, and an existing
     * friend. Each is told apart by its toast.
     */
    @Test
    public void requestsToNobodyMyselfOrAFriendAreRefused() throws Exception {
        Home home = friendsScreen();
        // The unknown-user case is answered by the server, so its message is shown behind an
        // "Error: " prefix.
        requestByDialog(home, "nobody");
        assertEquals("Error: " + home.getString(R.string.server_error_no_user), ShadowToast.getTextOfLatestToast());
        requestByDialog(home, "alice");
        // Alice is logged in, so asking for "alice" is refused with the app's own message, which
        // has no prefix.
        assertEquals(home.getString(R.string.error_friend_request_self), ShadowToast.getTextOfLatestToast());

        // befriend leaves bob logged in, so the test switches back to alice before trying again.
        befriend();
        Session.switchTo("alice");
        home = friendsScreen();
        requestByDialog(home, "bob");
        assertEquals(home.getString(R.string.error_friend_request_already_friend), ShadowToast.getTextOfLatestToast());
        // Bob has no pending request, so the refused request to an existing friend never reached
        // the server.
        assertEquals(0, ((JsonArray) FriendsSupport.call("GetFriendRequests", "id", bobId)).size());
    }

    @Test
    public void acceptedRequestMakesBothFriendsWithPets() throws Exception {
        befriend();
        // This database belongs to bob's phone, the account logged in after befriend.
        DBSqlite db = new DBSqlite(RuntimeEnvironment.getApplication());
        assertNotNull(db.getFriendByNickname("alice"));
        assertEquals("Luna", db.getPetsFromFriend(db.getFriendByNickname("alice")).get(0).getName());
        // Once accepted, the request no longer counts toward bob's received-request number.
        assertEquals(0, db.getFriendRequestsReceivedNumber("bob"));

        // The sender has the friend after its next login.
        Session.switchTo("alice");
        Home home = friendsScreen();
        ListView list = friendsList(home);
        // Two rows: the new friend bob, and the invite row that the list always keeps last (see
        // inviteRowSharesMyNickname).
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bob", ((TextView) row.findViewById(R.id.friens_list_item_text)).getText().toString());
        assertEquals("Toby", ((TextView) row.findViewById(R.id.friens_list_item_text_secondary)).getText().toString());
    }

    /** Alice asks bob; bob's phone opens his received requests from the friends screen. */
    private ListView bobsReceivedRequests() {
        requestByDialog(friendsScreen(), "bob");
        Session.switchTo("bob");
        Home home = friendsScreen();
        home.findViewById(R.id.friends_home_view_imageButton_friend_requests).performClick();
        FriendRequestsReceived received = Robolectric.buildActivity(FriendRequestsReceived.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        return (ListView) received.findViewById(R.id.friend_requests_received_view_list);
    }

    @Test
    public void rejectedRequestIsGone() throws Exception {
        ListView list = bobsReceivedRequests();
        list.getAdapter().getView(0, null, list).findViewById(R.id.friend_requests_received_list_item_button_no).performClick();
        settle();

        // The rejected row is removed from the same adapter the test is still holding.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, ((JsonArray) FriendsSupport.call("GetFriendRequests", "id", bobId)).size());
        // Rejecting creates no local friend for bob.
        assertNull(new DBSqlite(RuntimeEnvironment.getApplication()).getFriendByNickname("alice"));
    }

    /**
     * The server answers the request first, so the app's later "no" has no request left to answer.
     * The test checks that the server's refusal reaches the user.
     */
    @Test
    public void anAnswerTheServerRefusesIsReported() throws Exception {
        ListView list = bobsReceivedRequests();
        // Bob has already answered on another phone.
        JsonObject answer = new JsonObject();
        answer.addProperty("responderUserId", bobId);
        answer.addProperty("senderNickname", "alice");
        answer.addProperty("response", Server.REQUEST_REJECTED);
        // Sent straight to the server, past the app, so bob's open list still shows a request the
        // server has already closed.
        Server.get().call("SendFriendRequestResponseV2", answer);
        list.getAdapter().getView(0, null, list).findViewById(R.id.friend_requests_received_list_item_button_no).performClick();
        settle();
        Context app = RuntimeEnvironment.getApplication();
        // The toast joins the generic error title and the server's no-request message with ": ".
        assertEquals(app.getString(R.string.error) + ": " + app.getString(R.string.server_error_no_request), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void friendRowOpensProfileWithPetsAndChat() {
        // Bob is logged in after befriend, so row 0 of his friends list is alice.
        befriend();
        Home home = friendsScreen();
        ListView list = friendsList(home);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals("alice", profile.getStringExtra("friendname"));

        // recreate() rebuilds the activity after setup, so the assertions below check the profile
        // as it looks after being recreated.
        FriendInfo info = Robolectric.buildActivity(FriendInfo.class, profile).setup().recreate().get();
        assertEquals("alice", ((TextView) info.findViewById(R.id.friend_info_view_textView_user_name)).getText().toString());
        // Alice has exactly one pet, Luna, so the count label reads one_pet and there is a single
        // card.
        assertEquals(info.getString(R.string.one_pet), ((TextView) info.findViewById(R.id.friend_info_view_textView_pets_number)).getText().toString());
        android.support.v7.widget.RecyclerView cards = (android.support.v7.widget.RecyclerView) info.findViewById(R.id.friend_info_view_cardList);
        assertEquals(1, cards.getAdapter().getItemCount());

        info.findViewById(R.id.friend_info_view_chat).performClick();
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ChatWithFriend.class.getName(), chat.getComponent().getClassName());
        assertEquals("alice", chat.getStringExtra("friendname"));
        // For a friend, the chat button opens ChatWithFriend with the friend's nickname and the
        // caller's own nickname as extras.
        assertEquals("bob", chat.getStringExtra("nickname"));
    }

    @Test
    public void nonFriendProfileSendsRequest() throws Exception {
        // Carol signs up and is left logged in, so the test switches to alice, who is not carol's
        // or bob's friend.
        signUpWithPet("carol", "Rex");
        Session.switchTo("alice");
        Home home = Session.startHome();
        // newInstance starts FriendInfo from home. The intent it records is then used to build the
        // activity.
        FriendInfo.newInstance(home, "carol");
        ActivityController<FriendInfo> open = Robolectric.buildActivity(FriendInfo.class, shadowOf(home).getNextStartedActivity()).setup();
        // The open profile is brought to the front for bob.
        FriendInfo.newInstance(home, "bob");
        // The second profile intent goes to the existing activity through onNewIntent instead of
        // building a new one. The screen must then show bob.
        open.newIntent(shadowOf(home).getNextStartedActivity());
        settle();
        FriendInfo info = open.get();
        assertEquals("bob", ((TextView) info.findViewById(R.id.friend_info_view_textView_user_name)).getText().toString());
        // On a profile of someone who is not a friend, the chat button instead asks whether to
        // send a friend request.
        info.findViewById(R.id.friend_info_view_chat).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(info.getString(R.string.ask_friend_request_1) + " bob" + info.getString(R.string.ask_friend_request_2),
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming sends a real request, and bob now has one pending.
        assertEquals(1, ((JsonArray) FriendsSupport.call("GetFriendRequests", "id", bobId)).size());
    }

    @Test
    public void deletingAFriendEndsItForBoth() throws Exception {
        befriend();
        DBSqlite db = new DBSqlite(RuntimeEnvironment.getApplication());
        // A stored chat message from alice lets the test check that deleting her also clears that
        // conversation.
        db.addMessage("alice", "bob", "hi", "2020-01-01 10:00:00.000", 1, "", 0);
        Home home = friendsScreen();
        ListView list = friendsList(home);
        // Calls the long-click listener directly for row 0 (alice), with no row view. The confirm
        // dialog it opens is accepted next.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertNull(db.getFriendByNickname("alice"));
        // Only the invite row remains on a freshly opened friends screen.
        assertEquals(1, friendsList(friendsScreen()).getAdapter().getCount());
        assertEquals(0, db.getChatMessagesCursorFromUser("alice").getCount());
        JsonObject who = new JsonObject();
        who.addProperty("idAppUser", bobId);
        who.addProperty("nickname", "alice");
        // Deleting again from bob's side must fail with NOT_FRIENDS, which proves the server
        // dropped the friendship for both. If the call succeeds, the AssertionError is not a
        // ServerException, so it escapes the catch and fails the test.
        try {
            Server.get().call("DeleteFriend", who);
            throw new AssertionError("still friends");
        } catch (petserver.ServerException e) {
            assertEquals(petserver.ServerException.NOT_FRIENDS, e.getCode());
        }
    }

    @Test
    public void inviteRowSharesMyNickname() {
        // Alice has no friends here, so the list holds just the invite row.
        Home home = friendsScreen();
        ListView list = friendsList(home);
        // The invite row is the last one whatever the number of friends.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with a space and the sender's nickname, alice.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" alice"));
    }
}
