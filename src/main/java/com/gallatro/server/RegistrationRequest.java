/*
 * Holds one account as a plain data object with an empty constructor. The sign-up fields (id,
 * nickname, mail, password, birthday, gender and device id) each have a getter and a setter, so
 * the client fills them before sending. Picture, map privacy, pets, friends and the pet-friendly
 * place have getters only, so on this side they are only read from an answer.
 */
package com.gallatro.server;

import com.gallatro.database.Pet;
import com.gallatro.database.PetFriendly;

import java.util.ArrayList;

/**
 * The account of the user: sent to create, update or log in to it. The login result also
 * brings the user's profile picture, map privacy, pets, friends' nicknames and professional place
 * (if any).
 */
public class RegistrationRequest {

    private String id;
    private String nickname;
    private String mail;
    private String password;
    private String birthday;
    private String gender;
    private String deviceId;
    private String picture;
    /**
     * A primitive, so it reads 0 when nothing sets it, whereas the unset object fields read null.
     */
    private int mapPrivacy;
    private ArrayList<Pet> pets;
    private ArrayList<String> friends;
    private PetFriendly petFriendly;

    public RegistrationRequest() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPicture() {
        return picture;
    }

    public int getMapPrivacy() {
        return mapPrivacy;
    }

    /**
     * Returns the list itself, not a copy, so changes a caller makes show in this object; it is
     * null when unset.
     */
    public ArrayList<Pet> getPets() {
        return pets;
    }

    public ArrayList<String> getFriends() {
        return friends;
    }

    public PetFriendly getPetFriendly() {
        return petFriendly;
    }
}
