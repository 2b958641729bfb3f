/*
 * Holds a user's nickname, picture and pets as read-only fields, and turns the pets into a text of
 * names through Utilities.getPetsNames.
 */
package com.gallatro.database;

import com.gallatro.wipet.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The public profile of a user as the server gives it.
 */
public class WipetUser implements Serializable {

    private String nickname;
    private String picture;
    /**
     * Starts empty, so a new instance hands getPetsNames an empty list, not null.
     */
    private ArrayList<Pet> pets = new ArrayList<Pet>();

    public WipetUser() {
    }

    public String getPetsNames() {
        return Utilities.getPetsNames(pets);
    }

    public String getNickname() {
        return nickname;
    }

    public String getPicture() {
        return picture;
    }

    public ArrayList<Pet> getPets() {
        return pets;
    }
}
