/*
 * A plain mutable holder of twenty-two fields, each reached only through a matching get/set pair
 * with no logic or validation. No field depends on another, so setters can be called in any order,
 * and each call simply overwrites one value. The class has no explicit constructor, so the
 * implicit no-argument one leaves every number at zero and the nickname null until a setter runs.
 */
package com.ralriren.xqapp.bean;

public class RoomMuteBean {

    /**
     * Each int field below holds whatever its setter received, flags and times alike, because the
     * class checks no range or allowed value anywhere.
     */
    private int active;
    private int beginMsgTime;
    private int clearMaxSeqNo;
    private int createTime;
    private int hideChatSwitch;
    private int hiding;
    private int inviteUserId;
    private int isBlack;
    private int isOpenTopChat;
    private int joinSeqNo;
    private int loginTime;
    private int modifyTime;
    /**
     * This is the only reference-typed field, so getNickname returns null until setNickname runs,
     * and callers must handle that case.
     */
    private String nickname;
    private int offlineNoPushMsg;
    private int onlinestate;
    private int openTopChatTime;
    private int operationType;
    private int readNotice;
    private int role;
    private int sub;
    /**
     * This is the only long field, so unlike the other time fields it can hold values above
     * 2147483647; changing it to int would truncate such values.
     */
    private long talkTime;
    private int userId;

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getBeginMsgTime() {
        return beginMsgTime;
    }

    public void setBeginMsgTime(int beginMsgTime) {
        this.beginMsgTime = beginMsgTime;
    }

    public int getClearMaxSeqNo() {
        return clearMaxSeqNo;
    }

    public void setClearMaxSeqNo(int clearMaxSeqNo) {
        this.clearMaxSeqNo = clearMaxSeqNo;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public int getHideChatSwitch() {
        return hideChatSwitch;
    }

    public void setHideChatSwitch(int hideChatSwitch) {
        this.hideChatSwitch = hideChatSwitch;
    }

    public int getHiding() {
        return hiding;
    }

    public void setHiding(int hiding) {
        this.hiding = hiding;
    }

    public int getInviteUserId() {
        return inviteUserId;
    }

    public void setInviteUserId(int inviteUserId) {
        this.inviteUserId = inviteUserId;
    }

    /**
     * The accessor is named getIsBlack rather than isBlack because the field is an int, and
     * JavaBeans recognizes the is-prefixed getter form only for boolean properties.
     */
    public int getIsBlack() {
        return isBlack;
    }

    public void setIsBlack(int isBlack) {
        this.isBlack = isBlack;
    }

    public int getIsOpenTopChat() {
        return isOpenTopChat;
    }

    public void setIsOpenTopChat(int isOpenTopChat) {
        this.isOpenTopChat = isOpenTopChat;
    }

    public int getJoinSeqNo() {
        return joinSeqNo;
    }

    public void setJoinSeqNo(int joinSeqNo) {
        this.joinSeqNo = joinSeqNo;
    }

    public int getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(int loginTime) {
        this.loginTime = loginTime;
    }

    public int getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(int modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getOfflineNoPushMsg() {
        return offlineNoPushMsg;
    }

    public void setOfflineNoPushMsg(int offlineNoPushMsg) {
        this.offlineNoPushMsg = offlineNoPushMsg;
    }

    public int getOnlinestate() {
        return onlinestate;
    }

    public void setOnlinestate(int onlinestate) {
        this.onlinestate = onlinestate;
    }

    public int getOpenTopChatTime() {
        return openTopChatTime;
    }

    public void setOpenTopChatTime(int openTopChatTime) {
        this.openTopChatTime = openTopChatTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getReadNotice() {
        return readNotice;
    }

    public void setReadNotice(int readNotice) {
        this.readNotice = readNotice;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getSub() {
        return sub;
    }

    public void setSub(int sub) {
        this.sub = sub;
    }

    public long getTalkTime() {
        return talkTime;
    }

    /**
     * Accepts any long, including zero or negative values, stores it unchanged and returns it as
     * is from getTalkTime.
     */
    public void setTalkTime(long talkTime) {
        this.talkTime = talkTime;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * userId and inviteUserId are both int, so ids beyond the int range cannot be stored in this
     * bean.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }
}
