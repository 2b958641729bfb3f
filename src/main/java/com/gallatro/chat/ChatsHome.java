package com.gallatro.chat;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.gallatro.settings.Params;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.NotificationUtilities;
import com.gallatro.utilities.WipetServer;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.util.ArrayList;

/**
 * Class that extends Fragment to display the chat messages currently available
 */
public class ChatsHome extends Fragment {

    // List to show the chat conversation in a fragment
    private ListView mChatList;

    // Preferences to get the user nickname
    private Preferences mPreferences;

    // Database to get the info about the chats currently available
    public static DBSqlite sDb;

    // Adapter to load the chat messages in the ChatsHome screen
    public static ChatsListAdapter sChatsListAdapter;

    // Progress bar display while the chats list is loading
    private ProgressBar mProgressBar;

    // True when a refresh came before LoadChatList had set sChatsListAdapter
    private boolean mRefreshPending;

    /**
     * Method used to inflate the view for this fragment and return it.
     *
     * @param inflater           LayoutInflater used to inflate the new fragment
     * @param container          ViewGroup used as a container
     * @param savedInstanceState Bundle used to save a previous state
     * @return The inflated view of this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view for this fragment
        final View rootView = inflater.inflate(R.layout.chat_home_view, container, false);

        // Only do these functions if the user has registered a pet on the app already
        if (Utilities.hasPet(getActivity())) {

            // Register the receivers to this activity
            registerReceivers();

            // Must run before LoadChatList, because setUpList reads sDb.
            setUpData();

            // setUpListeners below runs before this posted Runnable, so mProgressBar and
            // mChatList's layout are ready when LoadChatList finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Populate the list in a background task
                    new LoadChatList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rootView);
                }
            }, Params.NAVIGATION_DRAWER_CLOSING_TIME);

            // Set up listeners for the views
            setUpListeners(rootView, true);

            // The options menu is only enabled when a pet is registered.
            setHasOptionsMenu(true);

            // Get new chat messages from the server
            Preferences preferences = new Preferences(getActivity());
            // New messages are fetched from the server while the local list loads.
            WipetServer.getChatMessages(getActivity(), preferences.getUserId());

        } else {

            // Show the dialog to add a pet
            DialogUtilities.showAddPetDialogFriends(getActivity());

            // Set up listeners for the views
            setUpListeners(rootView, false);

            // mProgressBar is only set by setUpListeners, so this must stay after that call.
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible, so notifications are cleared on every
        // return.
        super.onStart();

        // Delete any pending chat notification
        NotificationUtilities.deleteAllNotifications(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.chats_home_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Get the selected item ID
        int id = item.getItemId();

        switch (id) {

            // Action Create Group
            case (R.id.action_create_group):
                NewChatGroupFirst.newInstance(getActivity());
                break;

            default:
                return super.onOptionsItemSelected(item);

        }

        return true;
    }

    /**
     * The receiver is only registered when the user has a pet. unregisterReceiver throws when the
     * receiver is not registered, which is why unRegisterReceivers catches it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the receivers to this class
        unRegisterReceivers();
    }

    /**
     * Method used to register the receivers to this class.
     */
    private void registerReceivers() {
        // Register the receivers to this class
        getActivity().registerReceiver(broadcastReceiverRefresh, new IntentFilter("refresChatHome"));
    }

    /**
     * Method used to unregister the receivers to this class.
     */
    private void unRegisterReceivers() {
        try {
            getActivity().unregisterReceiver(broadcastReceiverRefresh);
        } catch (Exception e) {
            Log.i(getString(R.string.error), e.toString());
        }
    }

    /**
     * Method used to update the list after any change.
     */
    private void updateList(Context context) {
        // The database is reloaded on the thread pool, and the adapter's contents are replaced in
        // onPostExecute. Before LoadChatList has set the adapter, the refresh waits for it.
        if (sChatsListAdapter == null) {
            mRefreshPending = true;
            return;
        }
        new UpdateChatList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Method used to setup the necessary objects for this screen.
     */
    private void setUpData() {

        // Retrieve the database
        sDb = new DBSqlite(getActivity());

        // An adapter left by an earlier screen is no longer shown
        sChatsListAdapter = null;

        // Retrieve the preferences
        mPreferences = new Preferences(getActivity());
    }

    /**
     * Method used to setup the list to show the currently available chat conversations.
     *
     * @param rootView View with the list to be populated
     */
    private ChatsListAdapter setUpList(View rootView) {
        // null is returned on any failure; LoadChatList then leaves the list without an adapter.
        ChatsListAdapter toReturn = null;
        // Called from LoadChatList.doInBackground, off the UI thread.
        try {
            // Get the chat conversations info from the database
            final ArrayList<ChatConversation> chatConversationsData = sDb.getChatConversations(getActivity());

            // Query the layout to get the list
            mChatList = (ListView) rootView.findViewById(R.id.chat_friends_list);

            // Create a new adapter to show the list of chats available
            ChatsListAdapter adapter = new ChatsListAdapter(rootView.getContext(), chatConversationsData);

            // ArrayAdapter keeps a reference to chatConversationsData, so UpdateChatList's clear
            // and addAll change this same list, and positions here keep matching the rows shown.
            mChatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {

                    // Get the groupId
                    String groupId = chatConversationsData.get(position).getGroupId();

                    // Check if the chat selected corresponds to a group, if it doesn't, continue to show the delete dialog
                    if (groupId == null || groupId.equals("")) {

                        // Get the nickname of the friend with who the chat was selected
                        String friendNickname = chatConversationsData.get(position).getTitle();

                        // Show a dialog to ask the user in case he wants to delete that chat history
                        showDeleteDialog(friendNickname);
                    }

                    // Returning true consumes the long press for group rows too, so a long press
                    // never also opens the chat.
                    return true;
                }
            });

            // Listener for the short click, to open a particular chat conversation
            mChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Variables to be populated
                    String title;
                    // A null or empty groupId marks a chat with a friend; anything else is a
                    // group.
                    String groupId;

                    // Get the groupId
                    groupId = chatConversationsData.get(position).getGroupId();

                    // Check if the chat selected corresponds to a group
                    if (groupId != null && !groupId.equals("")) {
                        // If the chat selected belongs to a group chat

                        // Get the title
                        title = chatConversationsData.get(position).getTitle();

                        // Open a new chat  with the group
                        ChatWithGroup.newInstance(getActivity(), title, groupId);
                    } else {
                        // If the chat selected belongs to a friend

                        // Get the nickname of the friend with who the chat was selected
                        String friendNickname = chatConversationsData.get(position).getTitle();

                        // Open the chat
                        ChatWithFriend.newInstance(getActivity(), friendNickname);
                    }
                }
            });

            toReturn = adapter;

        } catch (final Exception e) {
            e.printStackTrace();
        }

        return toReturn;
    }

    /**
     * Method used to set up the Listeners of the views.
     *
     * @param rootView Fragment's view
     * @param hasPet   Boolean that represents if a pet has already been registered in the app
     */
    private void setUpListeners(View rootView, final boolean hasPet) {
        // Get the Progress Bar
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.chat_home_view_progress_bar);

        // Set up the listeners for the FAB
        final FloatingActionMenu fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.chat_home_view_fab_menu1);
        // A tap outside the menu collapses it.
        fabMenu.setClosedOnTouchOutside(true);
        FloatingActionButton fabNewGroup = (FloatingActionButton) rootView.findViewById(R.id.chat_home_view_fab_menu1_new_group);
        FloatingActionButton fabNewChat = (FloatingActionButton) rootView.findViewById(R.id.chat_home_view_fab_menu1_new_chat);

        // New group Listener
        fabNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user has registered a pet
                if (hasPet) {

                    NewChatGroupFirst.newInstance(getActivity());
                } else {

                    // Show the dialog to add a pet
                    DialogUtilities.showAddPetDialogFriends(getActivity());
                }

                // Collapse the FAB options
                fabMenu.close(false);
            }
        });

        // New Chat Listener
        fabNewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user has registered a pet
                if (hasPet) {

                    NewMessage.newInstance(getActivity());

                } else {

                    // Show the dialog to add a pet
                    DialogUtilities.showAddPetDialogFriends(getActivity());
                }

                // Collapse the FAB options
                fabMenu.close(false);
            }
        });

    }

    /**
     * Method used to show a dialog to ask the user in case he wants to delete a specific chat history
     *
     * @param friendNickname String that represents the friend's nickname
     */
    private void showDeleteDialog(final String friendNickname) {
        // Confirming deletes the local history with this friend and reloads the list; cancelling
        // changes nothing.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.delete_chat_dialog_title))
                .setMessage(getString(R.string.delete_chat_dialog_text_1)
                        + " " + friendNickname + getString(R.string.delete_chat_dialog_text_2))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Delete the messages history for that chat in particular
                        sDb.deleteMessages(mPreferences.getUserNickname(), friendNickname);

                        // Update the list after the change
                        updateList(getActivity());
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing
                    }
                })
                .show();
    }

    // ASYNC TASKS

    class UpdateChatList extends AsyncTask<Object, Void, ArrayList<ChatConversation>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected ArrayList<ChatConversation> doInBackground(Object... params) {
            ArrayList<ChatConversation> array = null;

            try {

                // Create an instance of the DBSqlite
                DBSqlite db = new DBSqlite(getActivity());

                // Get the array from the db
                array = db.getChatConversations(getActivity());

            } catch (Exception e) {

                // On failure array stays null and is passed to onPostExecute as the result.
                Log.i(getString(R.string.app_name), "Database error");

            }

            return array;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatConversation> result) {

            // sChatsListAdapter is static and is only set on the UI thread, by LoadChatList. A failed
            // read is skipped, which keeps the rows shown.
            ChatsListAdapter adapter = sChatsListAdapter;
            if (adapter != null && result != null) {
                try {

                    // Update the adapter data to the new one
                    adapter.clear();
                    // clear and addAll replace the contents in place, so the adapter and the click
                    // listeners keep using the same list.
                    adapter.addAll(result);
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {

                    Log.i(getString(R.string.app_name), "onPostExecute error");

                }
            }
        }
    }

    /**
     * The adapter is built in the background; onPostExecute attaches it to the list and hides the
     * progress bar on the UI thread.
     */
    class LoadChatList extends AsyncTask<Object, Void, ChatsListAdapter> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected ChatsListAdapter doInBackground(Object[] params) {

            // Get the rootView
            View rootView = (View) params[0];

            return setUpList(rootView);
        }

        @Override
        protected void onPostExecute(ChatsListAdapter result) {

            // result is null when setUpList failed. The progress bar is hidden either way.
            if (result != null) {
                // Set up the adapter for the list
                sChatsListAdapter = result;
                mChatList.setAdapter(result);

                // A refresh that came during the load reads the database again
                if (mRefreshPending) {
                    mRefreshPending = false;
                    updateList(getActivity());
                }
            }

            // Hide the progress bar
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    // BROADCAST RECEIVERS

    /**
     * Receives an intent to refresh the chat conversations list.
     */
    private BroadcastReceiver broadcastReceiverRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Triggered by the "refresChatHome" broadcast, sent when messages or chats change.
            updateList(context);

        }
    };
}
