/*
 * Shows the professional's channel conversations from the local SQLite store in a list, but only
 * once the professional's place record has a description and a longitude; otherwise it asks the
 * user to complete the account info tab. On the complete path, onCreateView registers a refresh
 * receiver, opens the database and preferences, fills the list and asks the server for new
 * messages. A broadcast with the refresh action reloads the list through updateList, and deleting
 * a one-to-one chat does the same. On the incomplete path bd and listAdapter stay null, so
 * updateList does nothing.
 */
package com.gallatro.professional;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.chat.ChatConversation;
import com.gallatro.chat.ChatWithGroup;
import com.gallatro.chat.ChatsListAdapter;
import com.gallatro.database.PetFriendly;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.WipetServer;
import com.gallatro.wipet.R;

import java.util.ArrayList;

public class ProfessionalChannelsHome extends Fragment {

    /**
     * Inflated once per onCreateView; updateList finds the empty-text label through it.
     */
    private View rootView;
    /**
     * Set only by setUpData, so it stays null when the info is incomplete; updateList checks it
     * before reading conversations.
     */
    private DBSqlite bd;
    /**
     * Created in setUpList around the first query's list; updateList refills this same adapter
     * instead of making a new one.
     */
    public ChatsListAdapter listAdapter;
    private Preferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.professional_chats_home_view,
                container, false);

        // Order matters: setUpData must run before setUpList, which queries bd, and before the
        // server call, which reads preferences. On the other branch only the button listener is
        // attached, so the list stays empty and no receiver is registered.
        if (isInfoCompleted()) {
            setUpReceivers();
            setUpData();
            setUpList(rootView);
            setUpListeners(rootView);
            // New channels and messages are fetched from the server while the local list loads.
            WipetServer.getChatMessages(getActivity(), preferences.getUserId());
        } else {
            showCompleteInfoDialog();
            setUpListeners(rootView);
        }

        return rootView;

    }

    /**
     * Does nothing until setUpData and setUpList have run. The empty-text label is hidden when at
     * least one conversation exists, and shown again when none is left.
     */
    private void updateList(Context context) {
        if (listAdapter != null && bd != null) {
            final ArrayList<ChatConversation> channelsConversations = bd.getChannelAdminConversations(context);
            TextView textViewEmpty = (TextView) rootView.findViewById(R.id.professional_chats_home_view_textView_empty);
            if (channelsConversations != null && channelsConversations.size() > 0) {
                textViewEmpty.setVisibility(View.GONE);
            } else {
                textViewEmpty.setVisibility(View.VISIBLE);
            }

            listAdapter.clear();
            listAdapter.addAll(channelsConversations);
            listAdapter.notifyDataSetChanged();
        }
    }

    private boolean isInfoCompleted() {
        DBSqlite db = new DBSqlite(getActivity());
        PetFriendly petFriendly = db.getProfessionalPetFriendly();

        // Example: a stored record with a description but longitude 0 counts as incomplete, so the
        // dialog appears; a missing record or a null description does too. Only longitude is
        // tested, so latitude 0 with a nonzero longitude passes.
        return (petFriendly != null && petFriendly.getDescription() != null && petFriendly.getLongitude() != 0);

    }

    private void setUpReceivers() {
        // Registered on the activity, so onDestroy removes it from the activity.
        getActivity().registerReceiver(broadcastReceiverRefresh, new IntentFilter("refresChatHome"));
    }

    private void setUpData() {
        bd = new DBSqlite(getActivity());
        preferences = new Preferences(getActivity());
    }

    private void setUpList(View rootView) {
        // Both item listeners below capture this list, so a tapped position is looked up in the
        // result of this first query.
        final ArrayList<ChatConversation> chatConversationsData = bd.getChannelAdminConversations(getActivity());

        // The label is only hidden here; with no conversations it keeps the visibility set in the
        // layout.
        if (chatConversationsData != null && chatConversationsData.size() > 0) {
            TextView textViewEmpty = (TextView) rootView.findViewById(R.id.professional_chats_home_view_textView_empty);
            textViewEmpty.setVisibility(View.GONE);
        }

        ListView chatLists = (ListView) rootView.findViewById(R.id.professional_chats_home_view_listView_chats);
        listAdapter = new ChatsListAdapter(rootView.getContext(),
                chatConversationsData);
        chatLists.setAdapter(listAdapter);

        chatLists.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // A long press acts only on entries without a group id; for groups it still
                // returns true, consuming the press without a dialog.
                String groupId = chatConversationsData.get(position).getGroupId();

                if (groupId == null || groupId.equals("")) {
                    String friendNickname = chatConversationsData.get(position)
                            .getTitle();
                    showDeleteDialog(friendNickname);
                }

                return true;
            }
        });

        chatLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String groupId = chatConversationsData.get(position).getGroupId();
                // A plain tap opens only group conversations, passing title and id; taps on
                // entries without a group id do nothing.
                if (groupId != null && !groupId.equals("")) {
                    String groupName = chatConversationsData.get(position).getTitle();
                    ChatWithGroup.newInstance(getActivity(), groupName, groupId);
                }
            }
        });
    }

    private void setUpListeners(View rootView) {

        ImageButton fab = (ImageButton) rootView.findViewById(R.id.professional_chats_home_view_imageButton_new_group);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at tap time, so once the account info is completed the button
                // opens NewChannel without this fragment being rebuilt.
                if (isInfoCompleted()) {
                    showCreateGroup();
                } else {
                    showCompleteInfoDialog();
                }

            }
        });

    }


    private void showDeleteDialog(final String friendNickname) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.delete_chat_dialog_title));
        // The message is the first text, a space, the nickname, then the second text with no
        // separator added.
        alert.setMessage(getString(R.string.delete_chat_dialog_text_1) + " "
                + friendNickname
                + getString(R.string.delete_chat_dialog_text_2));
        alert.setPositiveButton(getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletes messages stored between the user's nickname and the friend's
                        // nickname, then reloads so the chat disappears and the empty label
                        // updates.
                        bd.deleteMessages(preferences.getUserNickname(), friendNickname);
                        updateList(getActivity());

                    }
                }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    private void showCompleteInfoDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.professional_alert_no_info_title));
        alert.setMessage(getString(R.string.professional_alert_no_info_description));
        alert.setPositiveButton(getString(R.string.professional_info_complete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        goToAccountInfo();
                    }
                }).show();
    }

    private void showCreateGroup() {
        Intent intent = new Intent(getActivity(), NewChannel.class);
        startActivity(intent);
    }

    private void goToAccountInfo() {
        // Switches the ProfessionalHome pager to the account tab through its static pager, so it
        // works only while that fragment's view exists.
        ProfessionalHome.goToAccountInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On the incomplete path the receiver was never registered and unregisterReceiver throws
        // IllegalArgumentException; it is caught and logged here.
        try {
            getActivity().unregisterReceiver(broadcastReceiverRefresh);
        } catch (Exception e) {
            Log.i(getString(R.string.error), e.toString());
        }
    }

    /**
     * Reloads with the context the broadcast arrives with.
     */
    BroadcastReceiver broadcastReceiverRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList(context);
        }

    };

}
