/*
 * Lists the stored shadow zones and holds the on/off switch for the feature. onCreate wires the
 * toolbar, the add button and the switch, fills the RecyclerView from DBSqlite, and registers a
 * receiver that rebuilds the list whenever a refresh_shadow_zones intent arrives. The receiver is
 * registered in onCreate and removed in onDestroy, so it keeps working while the screen is in the
 * background. Leaving by the back key or the toolbar arrow first calls
 * IntentsUtilities.sendRefreshPrivacySettings.
 */
package com.gallatro.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import com.google.android.gms.analytics.HitBuilders;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.IntentsUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

public class ShadowZonesHome extends AppCompatActivity {

    /**
     * Every broadcast builds a new layout manager and adapter from a fresh database read.
     */
    private BroadcastReceiver broadcastReceiverRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            setUpList();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shadow_zones_home_view);

        setUpToolbar();
        setUpListeners();

        setUpData();
        setUpList();

        registerReceivers();
    }


    /**
     * Matches the registration made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiverRefresh);
    }

    /**
     * Same notification as the toolbar arrow, so both exit paths send it.
     */
    @Override
    public void onBackPressed() {

        IntentsUtilities.sendRefreshPrivacySettings(getApplicationContext());

        super.onBackPressed();
    }

    private void registerReceivers() {
        // Only intents with exactly this action reach the refresh receiver.
        registerReceiver(broadcastReceiverRefresh, new IntentFilter("com.gallatro.intent.refresh_shadow_zones"));
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.shadow_zones_home_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentsUtilities.sendRefreshPrivacySettings(getApplicationContext());
                finish();
            }
        });
    }

    /**
     * The switch starts from the stored flag, and each change writes it back to Preferences and
     * sends an analytics event.
     */
    private void setUpListeners() {
        final Preferences preferences = new Preferences(getApplicationContext());

        final boolean shadowZone = preferences.shadowZoneOn();

        ImageButton addZoneButton = (ImageButton)findViewById(R.id.shadow_zones_home_view_imageButton_add_zone);
        addZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShadowZoneConfigurationActivity();
            }
        });

        Switch shadowZoneSwitch =(Switch)findViewById(R.id.account_settings_switch_shadowZone);
        // Checked before the listener is attached, so loading the stored state does not write it
        // back or send an event.
        shadowZoneSwitch.setChecked(shadowZone);
        shadowZoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    preferences.setShadowZone(true);
                    Home.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ShadowZone")
                            .setAction("ShadowZoneEnabled")
                            .setLabel("onCreateViewAccountSettings")
                            .build());
                } else {
                    preferences.setShadowZone(false);
                    Home.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ShadowZone")
                            .setAction("ShadowZoneDisabled")
                            .setLabel("onCreateViewAccountSettings")
                            .build());
                }
            }
        });
    }

    private void setUpData() {

        new DBSqlite(this);
    }

    private void updateData(final Context context, MobileServiceClient mClient) {

    }

    /**
     * Rebuilds the whole list each call by querying every stored zone.
     */
    private void setUpList(){
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.account_settings_view_recyclerview_zones_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        final DBSqlite db = new DBSqlite(getApplicationContext());

        ShadowZonesRecylerAdapter adapter = new ShadowZonesRecylerAdapter(this, db.getShadowZones());


        recyclerView.setAdapter(adapter);
    }


    /**
     * No zone extra is added, so ShadowZoneConfiguration opens in create mode.
     */
    private void openShadowZoneConfigurationActivity() {
        Intent intent = new Intent(getApplicationContext(), ShadowZoneConfiguration.class);
        startActivity(intent);
    }

}
