package com.gallatro.database;

import android.content.Context;

import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.wipet.R;

/**
 * A friend request from the user fromUserId (fromUserNickname) to the user whose nickname is to.
 */
public class FriendRequest {

    /**
     * State of a request that has not been answered yet.
     */
    public static final int NO_RESPONSE = 0;

    private String fromUserId;
    private String fromUserNickname;
    private String to;
    /**
     * Why isValid refused the request. Local only, never sent.
     */
    private transient String error;

    public FriendRequest() {
    }

    public FriendRequest(String fromUserId, String to) {
        this.fromUserId = fromUserId;
        this.to = to;
    }

    /**
     * Checks locally that the request can be sent: a nickname is given, it is not the user's own,
     * it is not a friend yet and no request to it is pending. Otherwise getError tells why.
     */
    public boolean isValid(Context context) {
        DBSqlite db = new DBSqlite(context);
        if (to == null || to.trim().isEmpty()) {
            error = context.getString(R.string.error_friend_request_empty);
        } else if (to.equals(new Preferences(context).getUserNickname())) {
            error = context.getString(R.string.error_friend_request_self);
        } else if (db.getFriendByNickname(to) != null) {
            error = context.getString(R.string.error_friend_request_already_friend);
        } else if (db.isRequestSent(to)) {
            error = context.getString(R.string.error_friend_request_already_sent);
        } else {
            error = null;
        }
        return error == null;
    }

    public String getError() {
        return error;
    }

    public String getTo() {
        return to;
    }

    public String getFromUserNickname() {
        return fromUserNickname;
    }
}
