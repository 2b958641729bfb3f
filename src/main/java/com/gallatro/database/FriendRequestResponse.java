package com.gallatro.database;

/**
 * The answer of the user (userId) to the friend request of fromUserNickname.
 */
public class FriendRequestResponse {

    public static final int ACCEPTED = 1;
    public static final int REJECTED = 2;

    private String userId;
    private String fromUserNickname;
    private int response;

    public FriendRequestResponse() {
    }

    public FriendRequestResponse(String userId, String fromUserNickname, int response) {
        this.userId = userId;
        this.fromUserNickname = fromUserNickname;
        this.response = response;
    }
}
