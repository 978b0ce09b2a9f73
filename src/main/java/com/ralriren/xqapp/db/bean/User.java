package com.ralriren.xqapp.db.bean;

import com.ralriren.xqapp.bean.AttentionUser;

/**
 * A user as the server describes it. vipExpiryTime is in seconds; friends is the relation of the
 * asking user to this one, when the server sends it.
 */
public class User {
    private String userId;
    private String nickName;
    private String account;
    private int sex;
    private int userType;
    private int vipType;
    private long vipExpiryTime;
    private int vipInventory;
    private AttentionUser friends;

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

    public String getAccount() {
        return account;
    }

    public int getSex() {
        return sex;
    }

    public int getUserType() {
        return userType;
    }

    public int getVipType() {
        return vipType;
    }

    public long getVipExpiryTime() {
        return vipExpiryTime;
    }

    public int getVipInventory() {
        return vipInventory;
    }

    public AttentionUser getFriends() {
        return friends;
    }

    public void setFriends(AttentionUser friends) {
        this.friends = friends;
    }
}
