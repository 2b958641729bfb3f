/*
 * Lists the pets stored on the phone and, on start, gathers the selected ones into a WipetAlarm
 * with the message and the current time. It sends the alarm with the mode on, marks the search as
 * started and closes. The same Pet objects back both the list adapter and startSearch, so the
 * selection is read from them directly.
 */
package com.gallatro.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.gallatro.database.Pet;
import com.gallatro.database.WipetAlarm;
import com.gallatro.settings.Codes;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Starts the lost-pet alert: the user chooses which of the own pets are lost and writes a
 * message; the alert goes to the server and the map's alert button then stops it.
 */
public class StartPetSearch extends AppCompatActivity {

    private ArrayList<Pet> pets;
    private EditText messageText;

    /**
     * Starts the screen from any context; no extras are needed, since the pets come from the local
     * database.
     */
    public static void newInstance(Context context) {
        context.startActivity(new Intent(context, StartPetSearch.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_pet_search_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.start_pet_search_view_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle(getString(R.string.title_activity_start_pet_search));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pets = new DBSqlite(this).getPets();
        ListView list = (ListView) findViewById(R.id.start_pet_search_view_list);
        list.setAdapter(new PetListCheckAdapter(this, pets));
        messageText = (EditText) findViewById(R.id.start_pet_search_view_editText_message);

        Button start = (Button) findViewById(R.id.start_pet_search_view_button_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
    }

    private void startSearch() {
        ArrayList<Pet> lostPets = new ArrayList<Pet>();
        for (Pet pet : pets) {
            if (pet.isSelected()) {
                lostPets.add(pet);
            }
        }
        // With no pet selected, nothing is sent and the screen stays open so the user can choose.
        if (lostPets.isEmpty()) {
            DialogUtilities.showMessage(this, "", getString(R.string.start_pet_search_no_pet));
            return;
        }

        Preferences preferences = new Preferences(this);
        WipetAlarm alarm = new WipetAlarm(Home.DEVICE_ID, Home.USER_NICKNAME);
        alarm.setIdAppUser(Home.USER_ID);
        alarm.setPets(lostPets);
        alarm.setMessage(messageText.getText().toString());
        // The time is written as year-month-day with 24-hour time and milliseconds, taken when the
        // button is pressed.
        alarm.setDateTxt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        // The call passes no callback, so the search flag below is set at once, whatever the
        // server answers; Home.context is passed rather than this screen.
        alarm.setAlarmModeServer(Home.context, Codes.ALARM_ON);
        preferences.setSearchStarted(true);

        // alertIcon is null while no map view has set it, and the swap is skipped then; otherwise
        // it turns into the clear icon.
        if (FriendsPetMap.alertIcon != null) {
            FriendsPetMap.alertIcon.setImageResource(R.drawable.ic_clear_white_48dp);
        }
        DialogUtilities.showMessage(this, "", getString(R.string.pet_search_started));
        finish();
    }
}
