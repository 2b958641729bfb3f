/*
 * Holds one row of the chats list as plain mutable state that callers fill through setters.
 * Nothing here computes or checks values, so the caller decides whether groupId or friendNickname
 * is set. The caller also keeps the last message, its date and the unread count in step with each
 * other.
 */
package com.gallatro.chat;

import java.util.Date;

/**
 * An entry of the chats list: a chat with a friend (no groupId) or with a group.
 */
public class ChatConversation {

    private String title;
    private String groupId;
    private String friendNickname;
    private String lastMessage;
    /**
     * Stays null until set; a row with no messages yet has no date to sort or show.
     */
    private Date lastMessageDate;
    /**
     * Starts at 0 from the no-argument constructor until the caller sets it.
     */
    private int noReadMessagesCount;

    public ChatConversation() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setFriendNickname(String friendNickname) {
        this.friendNickname = friendNickname;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public int getNoReadMessagesCount() {
        return noReadMessagesCount;
    }

    public void setNoReadMessagesCount(int noReadMessagesCount) {
        this.noReadMessagesCount = noReadMessagesCount;
    }
}
