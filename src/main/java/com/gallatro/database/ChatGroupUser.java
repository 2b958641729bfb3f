package com.gallatro.database;

/**
 * A member of a chat group. permisions is the member's level (10 group admin, 20 channel admin).
 */
public class ChatGroupUser {

    private String accounts_id;
    private String nickname;
    private int permisions;
    private String picture;

    public ChatGroupUser() {
    }

    public void setAccounts_id(String accounts_id) {
        this.accounts_id = accounts_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getPermisions() {
        return permisions;
    }

    public void setPermisions(int permisions) {
        this.permisions = permisions;
    }

    public String getPicture() {
        return picture;
    }
}
