package com.ralriren.xqapp.helper;

import com.ralriren.xqapp.db.bean.Friend;
import com.ralriren.xqapp.db.bean.User;
import com.ralriren.xqapp.im.entity.NewFriendMessage;

/** Builds the friend-relation messages the pages send. */
public class MessageHelper {

    public static NewFriendMessage getNewFriendWillMsgBean(User loginUser, User toUser, String content, int type) {
        return NewFriendMessage.createWillSendMessage(loginUser, type, content, toUser.getUserId(), toUser.getNickName());
    }

    /** 507 puts the user on the black list, 509 takes him off. */
    public static NewFriendMessage getOperateBlackListMsgBean(User loginUser, String toUserId, Friend friend, boolean isAdd) {
        return NewFriendMessage.createWillSendMessage(loginUser, isAdd ? 507 : 509, null, toUserId, friend.getNickName());
    }
}
