/*
 * Carries a friend or a looked-up user between the local database, the server and the screens.
 * Only plain getters and setters exist; no field is derived from another. Keeping name, petType
 * and breed consistent with petsList is up to the caller.
 */
package com.gallatro.database;

import java.util.ArrayList;

/**
 * A friend of the user, or another user looked up by nickname, as the local database and the
 * server hand it over. name, petType and breed describe the friend's (first) pet.
 */
public class Friend {

    /**
     * Set-only, like nicknameAppUser: nothing here reads either back.
     */
    private String idAppUser;
    private String nicknameAppUser;
    private String nickname;
    private String name;
    private String petType;
    private String breed;
    /**
     * Local row id; stays 0 until set.
     */
    private int idSqlite;
    /**
     * A screen-side selection flag, false until set, that the local database and the server do not
     * supply.
     */
    private boolean selected;
    /**
     * setPetsList keeps the caller's list and getPetsList returns it, so changes through either
     * are shared.
     */
    private ArrayList<Pet> petsList;
    private String profilePicture;

    public Friend() {
    }

    public void setIdAppUser(String idAppUser) {
        this.idAppUser = idAppUser;
    }

    public void setNicknameAppUser(String nicknameAppUser) {
        this.nicknameAppUser = nicknameAppUser;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPetType() {
        return petType;
    }

    public void setPetType(String petType) {
        this.petType = petType;
    }

    public String getBreed() {
        return breed;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public int getIdSqlite() {
        return idSqlite;
    }

    public void setIdSqlite(int idSqlite) {
        this.idSqlite = idSqlite;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<Pet> getPetsList() {
        return petsList;
    }

    public void setPetsList(ArrayList<Pet> petsList) {
        this.petsList = petsList;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }
}
