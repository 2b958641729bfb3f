/*
 * Shows the professional account menu and routes taps. Position 0 opens ProfessionalAccountInfo, 1
 * opens ProfessionalLocationInfo, and 2 opens a dialog for choosing the channels control mode. The
 * current mode is read from the locally stored professional PetFriendly as an index into the
 * professional_user_control_options array, and its text is shown on the third row through
 * MenuProfessionalAdapter. Choosing a new mode updates that text, rebuilds the list and sends the
 * mode to the server.
 */
package com.gallatro.professional;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gallatro.database.PetFriendly;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.WipetServer;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

public class ProfessionalAccountHome extends Fragment {

    private String[] controlOptions;
    /**
     * Text of the chosen control mode, handed to the adapter for the row at position 2.
     */
    private String controlOptionSelected;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.professional_account_home_view, container, false);
        controlOptions = getResources().getStringArray(R.array.professional_user_control_options);
        DBSqlite db = new DBSqlite(getActivity());
        PetFriendly petFriendly = db.getProfessionalPetFriendly();
        // channelsMode is used directly as an array index, so it must lie between 0 and the option
        // count minus one, or the next line throws ArrayIndexOutOfBoundsException. For example,
        // mode 1 shows the second option's text.
        int selectedControlOption = petFriendly.getChannelsMode();
        controlOptionSelected = controlOptions[selectedControlOption];
        setUpList(rootView);
        return rootView;
    }

    private void setUpList (View rootView)
    {
        ListView optionList = (ListView) rootView.findViewById(R.id.professional_account_home_view_listview_options);

        String[] menuOptions = getResources().getStringArray(R.array.professional_account_menu);

        // A new adapter is created on every call, and this is how the row 2 label is refreshed
        // after a mode change.
        MenuProfessionalAdapter optionsAdapter = new MenuProfessionalAdapter(getActivity(), menuOptions, controlOptionSelected);
        optionList.setAdapter(optionsAdapter);

        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id)
            {
                switch (position)
                {
                    case 0:
                        goToAccountInfo();
                        break;
                    case 1:
                        goToMapInfo();
                        break;
                    case 2:
                        goToUserControl();
                        break;
                }
            }

        });
    }

    private void goToAccountInfo ()
    {
        Intent intent = new Intent(getActivity(), ProfessionalAccountInfo.class);
        startActivity(intent);
    }

    private void goToMapInfo ()
    {
        Intent intent = new Intent(getActivity(), ProfessionalLocationInfo.class);
        startActivity(intent);

    }

    private void goToUserControl ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.professional_user_control));

        // The dialog lists the same array resource that fills controlOptions. The tapped index
        // "which" therefore picks the matching text and also serves as the mode id sent to the
        // server.
        builder.setItems(R.array.professional_user_control_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                controlOptionSelected = controlOptions[which];
                updateChannelsControlMode(which);
                // The label is updated and the list rebuilt regardless of what
                // updateChannelsControlMode does, including when it sends nothing.
                setUpList(rootView);
            }
        });

        builder.show();
    }

    private void updateChannelsControlMode (int controlOptionId)
    {
        DBSqlite db = new DBSqlite(getActivity());

        PetFriendly petFriendly = db.getProfessionalPetFriendly();

        // The request object carries the stored id and API key, with Home.USER_ID as author.
        PetFriendly petFriendlySend = new PetFriendly(petFriendly.getId(), Home.USER_ID, petFriendly.getApiKey());

        // Nothing is sent when the stored record's id is 0.
        if (petFriendlySend.getId() != 0)
        {
            petFriendlySend.setChannelsMode(controlOptionId);
            WipetServer.updateChannelMode(petFriendlySend, Home.mClient, getActivity());
        }
    }
}
