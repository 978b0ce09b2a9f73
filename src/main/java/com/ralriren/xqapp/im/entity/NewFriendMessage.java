/*
 * Extends ChatMessage with the record kept for a friend relation. All three createWillSendMessage
 * overloads end in the first one, which fills the outgoing packet and the record fields together.
 * As a result, the record's ownerId always equals fromUserId and its userId equals toUserId.
 * state, read and unRead keep their defaults (0, false, 0) until a caller sets them.
 */
package com.ralriren.xqapp.im.entity;

import com.ralriren.xqapp.db.bean.Friend;
import com.ralriren.xqapp.db.bean.User;
import com.ralriren.xqapp.utils.TimeUtils;

/**
 * A friend-relation message (500 request, 501 agree, 505 delete, 507 / 509 black list add /
 * remove, 508 added) and the new-friend record it leaves: ownerId is the logged-in user, userId
 * the other side. state: 10 request sent, 12 agreed, 16 deleted, 18 / 27 black list add / remove,
 * 22 added.
 */
public class NewFriendMessage extends ChatMessage {
    private String ownerId;
    private String userId;
    private String nickName;
    /**
     * 0 after createWillSendMessage. NewFriendAdapter also reads 11 here, a request waiting for
     * this user's answer.
     */
    private int state;
    private boolean read;
    /**
     * A count kept beside read; nothing in this class ties the two together.
     */
    private int unRead;

    /** A message from the logged-in user to the other side, ready to send. */
    public static NewFriendMessage createWillSendMessage(User loginUser, int type, String content,
                                                         String toUserId, String toNickName) {
        NewFriendMessage message = new NewFriendMessage();
        message.setType(type);
        message.setContent(content);
        message.setFromUserId(loginUser.getUserId());
        message.setFromUserName(loginUser.getNickName());
        message.setToUserId(toUserId);
        message.setTimeSend(TimeUtils.sk_time_current_time());
        // Written to the fields directly, so the record names the sender as owner and the receiver
        // as the other side.
        message.ownerId = loginUser.getUserId();
        message.userId = toUserId;
        message.nickName = toNickName;
        return message;
    }

    /**
     * Takes the other side's id and name from a local contact row; friend must not be null.
     */
    public static NewFriendMessage createWillSendMessage(User loginUser, int type, String content, Friend friend) {
        return createWillSendMessage(loginUser, type, content, friend.getUserId(), friend.getNickName());
    }

    /**
     * Answers an existing record: the reply goes to the record's userId under its nickName, for
     * example an agree (501) sent back to whoever made the request.
     */
    public static NewFriendMessage createWillSendMessage(User loginUser, int type, String content,
                                                         NewFriendMessage record) {
        return createWillSendMessage(loginUser, type, content, record.getUserId(), record.getNickName());
    }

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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getUnRead() {
        return unRead;
    }

    public void setUnRead(int unRead) {
        this.unRead = unRead;
    }
}
