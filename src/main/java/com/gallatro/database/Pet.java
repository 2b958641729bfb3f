/*
 * Describes a pet as the app and the server exchange it, with getters and setters over plain
 * fields. The no-argument constructor leaves everything empty. The nine-argument one fills the
 * profile but leaves id, age, ageText, pictures and selection unset. It is Serializable, so it can
 * be passed in Intents or Bundles.
 */
package com.gallatro.database;

import java.io.Serializable;
import java.util.Date;

/**
 * A pet of the user or of another user. Sent to and received from the server.
 */
public class Pet implements Serializable {

    private String id;
    private String accountsId;
    private String name;
    private String gender;
    private String petType;
    private String breed;
    private Date birthday;
    /**
     * Boxed, so it can be null when unknown, unlike weight, which defaults to 0.
     */
    private Integer age;
    private float weight;
    private String owner;
    private String userNickname;
    /**
     * Display text kept alongside birthday and age; nothing here derives it from them.
     */
    private String ageText;
    /**
     * Getter only here; petPictureLarge can be set as well.
     */
    private String petPicture;
    private String petPictureLarge;
    /**
     * A screen-side selection flag, false until set.
     */
    private boolean selected;

    public Pet() {
    }

    /**
     * id stays null, so a pet built this way has no server identity yet.
     */
    public Pet(String accountsId, String name, String gender, String petType, String breed, Date birthday,
               float weight, String owner, String userNickname) {
        this.accountsId = accountsId;
        this.name = name;
        this.gender = gender;
        this.petType = petType;
        this.breed = breed;
        this.birthday = birthday;
        this.weight = weight;
        this.owner = owner;
        this.userNickname = userNickname;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAccountsId(String accountsId) {
        this.accountsId = accountsId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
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

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public String getAgeText() {
        return ageText;
    }

    public void setAgeText(String ageText) {
        this.ageText = ageText;
    }

    public String getPetPicture() {
        return petPicture;
    }

    public String getPetPictureLarge() {
        return petPictureLarge;
    }

    public void setPetPictureLarge(String petPictureLarge) {
        this.petPictureLarge = petPictureLarge;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
