package com.gallatro.pets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.DatePicker;

import com.gallatro.settings.Codes;

import java.util.Calendar;

/**
 * The pet's birthday picker. It opens on today; the chosen date goes to the pet screens as the
 * refreshPetDate broadcast with the Integer extras year, month (zero-based) and day, sent both
 * app-wide and locally (the pet screens listen locally below API 33).
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Intent intent = new Intent(Codes.REFRESH_PET_DATE);
        intent.putExtra("year", Integer.valueOf(year));
        intent.putExtra("month", Integer.valueOf(month));
        intent.putExtra("day", Integer.valueOf(day));
        getActivity().sendBroadcast(intent);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
