/*
 * Holds one IM packet's fields as plain getters and setters. CoreManager sends it as JSON, and
 * NewFriendMessage extends it with the state of a relation.
 */
package com.ralriren.xqapp.im.entity;

import java.util.UUID;

/**
 * One IM message packet; packetId names it for the server's acknowledgement. timeSend is in
 * milliseconds.
 */
public class ChatMessage {
    /**
     * Each new instance gets a random id of 32 hex characters (a UUID without its dashes). There
     * is no setter, and CoreManager compares this id with the packetId in the server's
     * acknowledgement.
     */
    private String packetId = UUID.randomUUID().toString().replace("-", "");
    private int type;
    private String content;
    private String fromUserId;
    private String fromUserName;
    private String toUserId;
    /**
     * Stays 0 until a caller sets it. createWillSendMessage and MessageUtil set it from TimeUtils.
     */
    private long timeSend;

    public String getPacketId() {
        return packetId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public long getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(long timeSend) {
        this.timeSend = timeSend;
    }
}
