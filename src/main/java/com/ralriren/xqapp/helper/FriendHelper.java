package com.ralriren.xqapp.helper;

import com.ralriren.xqapp.db.bean.Friend;
import com.ralriren.xqapp.db.dao.FriendDao;
import com.ralriren.xqapp.db.dao.NewFriendDao;
import com.ralriren.xqapp.im.entity.NewFriendMessage;

/** Local follow-ups of friend-relation changes. */
public class FriendHelper {

    /** Makes userId a friend (status 2) of the owner, adding the row when there is none. */
    public static void addFriendExtraOperation(String ownerId, String userId) {
        Friend friend = FriendDao.getInstance().getFriend(ownerId, userId);
        if (friend == null) {
            friend = new Friend();
            friend.setOwnerId(ownerId);
            friend.setUserId(userId);
            NewFriendMessage record = NewFriendDao.getInstance().getNewFriendById(ownerId, userId);
            if (record != null) {
                friend.setNickName(record.getNickName());
            }
        }
        friend.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(friend);
    }

    /** Removes userId from the owner's contacts. */
    public static void removeAttentionOrFriend(String ownerId, String userId) {
        FriendDao.getInstance().deleteFriend(ownerId, userId);
    }

    /** A black-listed (or restored) contact starts with nothing unread. */
    public static void addBlacklistExtraOperation(String ownerId, String userId) {
        FriendDao.getInstance().markUserMessageRead(ownerId, userId);
    }
}
