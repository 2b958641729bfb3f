/*
 * Describes one membership change for a group or channel. It has only setters, so nothing in this
 * class reads the values back. The caller fills the group, the acting user, the text date, and the
 * nickname to add or to remove.
 */
package com.gallatro.database;

/**
 * A change of the members of a group or channel, sent to the server.
 */
public class ChatGroupUpdate {

    private String groupId;
    private String userId;
    private String userNickname;
    /**
     * Either this or userNicknameToAdd carries the member being changed; the class does not stop
     * both being set.
     */
    private String userNicknameToDelete;
    private String userNicknameToAdd;
    private String dateTxt;

    public ChatGroupUpdate() {
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public void setUserNicknameToDelete(String userNicknameToDelete) {
        this.userNicknameToDelete = userNicknameToDelete;
    }

    public void setUserNicknameToAdd(String userNicknameToAdd) {
        this.userNicknameToAdd = userNicknameToAdd;
    }

    public void setDateTxt(String dateTxt) {
        this.dateTxt = dateTxt;
    }
}
