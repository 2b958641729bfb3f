/*
 * Fragment that lists the privacy entries with subtitles built from Preferences: row 0 shows the
 * shadow zone on/off text and row 1 the label of the stored privacy position. It registers a
 * receiver for the refresh_privacy_settings broadcast in onCreateView and unregisters it in
 * onDestroy. Each broadcast, such as the one PrivacySelection sends when it closes, rebuilds the
 * whole list. Tapping row 0 or row 1 opens the matching activity.
 */
package com.gallatro.settings;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gallatro.wipet.R;

/**
 * Class used to manage the tab settings privacy.
 *
 */

public class PrivacySettingsHome extends Fragment {

    private View rootView;
    private String[] controlOptions;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_privacy_view, container, false);
        controlOptions = getResources().getStringArray(R.array.settings_privacy_menu);
        setUpList();
        registerReceivers();
        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // getActivity() is still non-null here because the fragment is detached only after
        // onDestroy, so the receiver can be unregistered from the same activity it was registered
        // with.
        getActivity().unregisterReceiver(broadcastReceiverListRefresh);
    }

    private void registerReceivers(){
        // This action string must match the one sent through
        // IntentsUtilities.sendRefreshPrivacySettings, or the list will not refresh.
        getActivity().registerReceiver(broadcastReceiverListRefresh,
                new IntentFilter("com.gallatro.intent.refresh_privacy_settings"));
    }

    private BroadcastReceiver broadcastReceiverListRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the adapter and click listener from scratch, so preference changes made in
            // other screens show up.
            setUpList();
        }
    };

    private void setUpList() {

        Preferences preferences = new Preferences(getActivity());

        ListView optionList = (ListView) rootView.findViewById(R.id.settings_privacy_view_listview_options);
        String[] menuOptions = getResources().getStringArray(R.array.settings_privacy_menu);
        // Starts out holding the menu titles; only entries 0 and 1 are replaced below, and any
        // later row keeps its title as its subtitle.
        String[] subOptions = getResources().getStringArray(R.array.settings_privacy_menu);
        String[] shadowZoneOptions = getResources().getStringArray(R.array.shadow_zone_options);

        boolean shadowZoneOn = preferences.shadowZoneOn();
        // Off picks shadowZoneOptions[0] and on picks shadowZoneOptions[1].
        if (!shadowZoneOn) subOptions[0] = shadowZoneOptions[0];
        else subOptions[0] = shadowZoneOptions[1];

        String[] privacyOptions = getResources().getStringArray(R.array.privacy_selector);
        // The stored position indexes the same array the spinner uses, so position 2 shows
        // privacyOptions[2]; a stored value outside the array throws
        // ArrayIndexOutOfBoundsException.
        subOptions[1] = privacyOptions[preferences.getMapPrivacy()];

        MenuPrivacyAdapter optionsAdapter = new MenuPrivacyAdapter(getActivity(), menuOptions, subOptions);
        optionList.setAdapter(optionsAdapter);

        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions match the subtitle slots filled above: 0 opens shadow zones and 1
                // opens privacy selection, while any other row does nothing.
                switch (position){
                    case 0: goToShadowZones(); break;
                    case 1: goToPrivacySelection(); break;
                    default: break;
                }
            }
        });
    }

    private void goToShadowZones(){
        Intent intent = new Intent(getActivity(), ShadowZonesHome.class);
        startActivity(intent);
    }

    private void goToPrivacySelection(){
        Intent intent = new Intent(getActivity(), PrivacySelection.class);
        startActivity(intent);
    }
}
