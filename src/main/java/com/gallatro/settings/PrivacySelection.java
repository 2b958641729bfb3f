/*
 * Shows a spinner of privacy levels, preselected from the stored map privacy position, and sends a
 * newly chosen level to the server through WipetAlarm. Leaving the screen by the back key or by
 * the toolbar arrow broadcasts a refresh, so the privacy settings list can redraw its subtitles.
 */
package com.gallatro.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.gallatro.database.WipetAlarm;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.IntentsUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

public class PrivacySelection extends AppCompatActivity{

    private Spinner spinnerPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_selection_view);
        // The toolbar and spinner are set up after setContentView because both are looked up in
        // the inflated layout.
        setUpToolbar();
        setUpListeners();
        setUpData();
    }

    @Override
    public void onBackPressed() {
        // The refresh is broadcast before leaving so PrivacySettingsHome rebuilds its list with
        // the current privacy label.
        IntentsUtilities.sendRefreshPrivacySettings(getApplicationContext());
        super.onBackPressed();
    }

    private void setUpToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.privacy_selection_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
                IntentsUtilities.sendRefreshPrivacySettings(getApplicationContext());
                finish();
            }
        });
    }

    private void setUpListeners(){
        final Preferences preferences = new Preferences(getApplicationContext());
        spinnerPrivacy = (Spinner)findViewById(R.id.privacy_selection_view_spinner_privacy);
        // Entries come from the privacy_selector array, so spinner positions line up with the int
        // read by Preferences.getMapPrivacy and with the labels PrivacySettingsHome shows.
        ArrayAdapter<CharSequence> adapterPrivacy = ArrayAdapter.createFromResource(Home.context,
                R.array.privacy_selector, R.layout.spinner_black_text);
        adapterPrivacy.setDropDownViewResource(R.layout.spinner_dropdown_custom_item);
        spinnerPrivacy.setAdapter(adapterPrivacy);
        // The selection is set before the listener is attached; a Spinner can still report its
        // initial selection once laid out, and the comparison below keeps that report, or a
        // reselection of the current level, from reaching the server.
        spinnerPrivacy.setSelection(preferences.getMapPrivacy());
        spinnerPrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position != preferences.getMapPrivacy()) updatePrivacyServer(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    private void setUpData(){
        DBSqlite dataBase = new DBSqlite(this);
    }

    private void updateData(Context context, MobileServiceClient mClient){
    }

    private void updatePrivacyServer(int selectedPosition){
        WipetAlarm alarm = new WipetAlarm();
        // The request is tagged with the static Home.USER_ID, and the selected position is sent
        // unchanged.
        alarm.setIdAppUser(Home.USER_ID);
        alarm.updatePrivacyServer(getApplicationContext(), selectedPosition);
    }

}
