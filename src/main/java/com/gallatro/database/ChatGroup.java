/*
 * Carries a chat group or channel between the app and the server as plain fields. There is no
 * logic; callers read and set the fields directly. Some fields, such as the creator and the text
 * date, can only be set, and createdAt can only be read.
 */
package com.gallatro.database;

import java.util.ArrayList;
import java.util.Date;

/**
 * A chat group or a professional channel (a channel has its petFriendly).
 */
public class ChatGroup {

    private String id;
    private String name;
    private String creatorUserId;
    private String groupPicture;
    private String dateTxt;
    private Date createdAt;
    /**
     * setMembers keeps the caller's list and getMembers hands it back, so edits through either
     * change this group.
     */
    private ArrayList<ChatGroupUser> members;
    /**
     * Null for an ordinary group.
     */
    private PetFriendly petFriendly;

    public ChatGroup() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatorUserId(String creatorUserId) {
        this.creatorUserId = creatorUserId;
    }

    public String getGroupPicture() {
        return groupPicture;
    }

    public void setGroupPicture(String groupPicture) {
        this.groupPicture = groupPicture;
    }

    public void setDateTxt(String dateTxt) {
        this.dateTxt = dateTxt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public ArrayList<ChatGroupUser> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<ChatGroupUser> members) {
        this.members = members;
    }

    public PetFriendly getPetFriendly() {
        return petFriendly;
    }

    public void setPetFriendly(PetFriendly petFriendly) {
        this.petFriendly = petFriendly;
    }
}
