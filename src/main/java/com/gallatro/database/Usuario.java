package com.gallatro.database;

/**
 * A user as some server calls take and give it: id, nickname and profile picture (Base64).
 */
public class Usuario {

    public String id;
    public String nickname;
    public String picture;
}
