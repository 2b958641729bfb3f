package com.gallatro.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

/**
 * Messages for the user. Messages are toasts, which need no activity window, so callers may hand
 * in the application context.
 */
public class DialogUtilities {

    public static void showMessage(Context context, String title, String message) {
        String text = TextUtils.isEmpty(title) ? message : title + ": " + message;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Tells that the GPS is off and offers the phone's location settings.
     */
    public static void buildAlertMessageNoGps(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.gps_disabled_title))
                .setMessage(activity.getString(R.string.gps_disabled_message))
                .setPositiveButton(activity.getString(R.string.gps_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .show();
    }

    /**
     * The notice for a user with no pet: its add button leads to adding one.
     */
    public static void showAddPetDialog(Activity activity) {
        showAddPetDialog(activity, R.string.add_pet_dialog_text);
    }

    /**
     * The same notice, as the friends and chats screens give it.
     */
    public static void showAddPetDialogFriends(Activity activity) {
        showAddPetDialog(activity, R.string.add_pet_dialog_text_friends);
    }

    private static void showAddPetDialog(final Activity activity, int textId) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_pet_dialog_notice_view);
        ((TextView) dialog.findViewById(R.id.add_pet_dialog_notice_view_text)).setText(textId);
        dialog.findViewById(R.id.add_pet_dialog_notice_view_button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Utilities.goToAddPet(activity);
            }
        });
        dialog.findViewById(R.id.add_pet_dialog_notice_view_button_dimiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
