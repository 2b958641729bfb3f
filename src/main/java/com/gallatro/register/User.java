/*
 * Carries the asking user's id and nickname, each set through its own setter after the empty
 * constructor.
 */
package com.gallatro.register;

/**
 * The user who asks the server.
 */
public class User {

    private String userId;
    private String nickname;

    public User() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
