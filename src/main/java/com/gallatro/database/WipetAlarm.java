package com.gallatro.database;

import android.content.Context;

import com.gallatro.settings.Preferences;
import com.gallatro.wipet.Home;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

import java.util.ArrayList;

/**
 * The user's state the server keeps for the map: who may see the position (privacy), whether the
 * phone is inside a shadow zone, and the lost-pet alarm mode with its pets and message. Each call
 * sends this object to the server.
 */
public class WipetAlarm {

    private String idAppUser;
    private String deviceId;
    private String nickname;
    private ArrayList<Pet> pets;
    private String message;
    private String dateTxt;
    private Integer privacy;
    private Integer shadowZone;
    private Integer alarmMode;

    public WipetAlarm() {
    }

    public WipetAlarm(String deviceId, String nickname) {
        this.deviceId = deviceId;
        this.nickname = nickname;
    }

    public void setIdAppUser(String idAppUser) {
        this.idAppUser = idAppUser;
    }

    public void setPets(ArrayList<Pet> pets) {
        this.pets = pets;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDateTxt(String dateTxt) {
        this.dateTxt = dateTxt;
    }

    /**
     * Sends who may see my position (Codes.PRIVACY_*); the choice is kept once the server has it.
     */
    public void updatePrivacyServer(final Context context, final int privacy) {
        this.privacy = privacy;
        Home.mClient.invokeApi("UpdatePrivacy", this, WipetAlarm.class, new ApiOperationCallback<WipetAlarm>() {
            @Override
            public void onCompleted(WipetAlarm result, Exception exception, ServiceFilterResponse response) {
                if (exception == null) {
                    new Preferences(context).setMapPrivacy(privacy);
                }
            }
        });
    }

    /**
     * 1 while the phone is inside one of my shadow zones, which hides my position, else 0.
     */
    public void setShadowZoneServer(Context context, int state) {
        this.shadowZone = state;
        Home.mClient.invokeApi("SetShadowZone", this, WipetAlarm.class, null);
    }

    /**
     * Starts (1) or ends (0) the lost-pet alarm.
     */
    public void setAlarmModeServer(Context context, int mode) {
        this.alarmMode = mode;
        Home.mClient.invokeApi("SetAlarmMode", this, WipetAlarm.class, null);
    }
}
