/*
 * Holds one row of the friend table in memory, for either a contact or a group. FriendDao copies
 * every field except check to and from the table columns. check is plain view state. Being
 * Serializable, an instance can travel in an Intent or Bundle.
 */
package com.ralriren.xqapp.db.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A contact or group of the logged-in user (ownerId), as stored locally. status: 2 friends,
 * 1 request sent, -1 black-listed, 19 black-list removed while the other side still blocks.
 * For a group, roomFlag is 1, userId is the room's jid and roomId the room's id.
 */
public class Friend implements Serializable {
    /**
     * The signed-in user this row belongs to. With userId it forms the table's key.
     */
    private String ownerId;
    private String userId;
    private String nickName;
    private String remarkName;
    /**
     * 1 marks a group; 0, the column default, is a contact.
     */
    private int roomFlag;
    private String roomId;
    /**
     * Defaults to 0 in the table when a row is written without one.
     */
    private int status;
    private String content;
    private long timeSend;
    /**
     * Only cleared by FriendDao.markUserMessageRead; createOrUpdateFriend writes whatever value is
     * set here.
     */
    private int unReadNum;
    /**
     * Days before messages expire. The table default is -1, but a new Friend holds 0 until set.
     */
    private double chatRecordTimeOut;
    /**
     * Not a column: read() never fills it and createOrUpdateFriend never stores it, so it resets
     * to false after a round trip through the database.
     */
    private boolean check;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    /** The remark when there is one, else the nickname. */
    public String getShowName() {
        // Both null and "" count as empty, so a remark of "" falls back to the nickname.
        return TextUtils.isEmpty(remarkName) ? nickName : remarkName;
    }

    public int getRoomFlag() {
        return roomFlag;
    }

    public void setRoomFlag(int roomFlag) {
        this.roomFlag = roomFlag;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(long timeSend) {
        this.timeSend = timeSend;
    }

    public int getUnReadNum() {
        return unReadNum;
    }

    public void setUnReadNum(int unReadNum) {
        this.unReadNum = unReadNum;
    }

    public double getChatRecordTimeOut() {
        return chatRecordTimeOut;
    }

    public void setChatRecordTimeOut(double chatRecordTimeOut) {
        this.chatRecordTimeOut = chatRecordTimeOut;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
