/*
 * Carries one chat message in both directions. For a friend chat, ChatWithFriend fills from,
 * fromId, to, message and the same instant twice: as a Date and as "yyyy-MM-dd HH:mm:ss.SSS" text.
 * Group messages use groupId instead of to. Fields such as id, lastUpdate and sentAt have getters
 * only. The class is Serializable, so it can travel inside Intents or Bundles.
 */
package com.gallatro.database;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message to a friend (to) or to a group (groupId), with text or a picture.
 */
public class ChatMessage implements Serializable {

    private String id;
    private String from;
    private String fromId;
    private String to;
    private String groupId;
    private String message;
    /**
     * Text form of date; callers keep the two equal.
     */
    private String dateTxt;
    private Date date;
    private Date lastUpdate;
    /**
     * Read-only here, so only a message built by other code carries it.
     */
    private Date sentAt;
    private String pictureUri;
    private String fileName;
    private String fileExtension;
    /**
     * Only a getter and setter move it; nothing here links it to fileName or pictureUri.
     */
    private String picture;

    public ChatMessage() {
    }

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDateTxt(String dateTxt) {
        this.dateTxt = dateTxt;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public String getPictureUri() {
        return pictureUri;
    }

    public void setPictureUri(String pictureUri) {
        this.pictureUri = pictureUri;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPicture() {
        return picture;
    }
}
