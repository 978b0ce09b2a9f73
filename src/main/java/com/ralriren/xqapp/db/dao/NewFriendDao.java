/*
 * Reads and writes the new_friend table, which keeps one record per owner and user. A newer
 * message replaces the older one. Records can be listed newest first and have their read or unread
 * marks cleared for all of an owner's records at once. ascensionNewFriend links a record to the
 * friend table through FriendHelper and FriendDao.
 */
package com.ralriren.xqapp.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralriren.xqapp.db.DatabaseHelper;
import com.ralriren.xqapp.helper.FriendHelper;
import com.ralriren.xqapp.im.entity.NewFriendMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The new-friend records of each owner: the latest friend-relation message with each user.
 */
public class NewFriendDao {
    private static final NewFriendDao instance = new NewFriendDao();

    public static NewFriendDao getInstance() {
        return instance;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Fills every stored column except packet_id into a fresh message.
     */
    private NewFriendMessage read(Cursor c) {
        NewFriendMessage m = new NewFriendMessage();
        m.setOwnerId(c.getString(c.getColumnIndexOrThrow("owner_id")));
        m.setUserId(c.getString(c.getColumnIndexOrThrow("user_id")));
        m.setNickName(c.getString(c.getColumnIndexOrThrow("nick_name")));
        m.setContent(c.getString(c.getColumnIndexOrThrow("content")));
        m.setType(c.getInt(c.getColumnIndexOrThrow("type")));
        m.setState(c.getInt(c.getColumnIndexOrThrow("state")));
        // 1 in is_read means read; any other value reads as unread.
        m.setRead(c.getInt(c.getColumnIndexOrThrow("is_read")) == 1);
        m.setUnRead(c.getInt(c.getColumnIndexOrThrow("un_read")));
        m.setTimeSend(c.getLong(c.getColumnIndexOrThrow("time_send")));
        return m;
    }

    /** Stores the message as the record of its owner and user; null is ignored. */
    public void createOrUpdateNewFriend(NewFriendMessage message) {
        // A null message is a no-op rather than an exception.
        if (message == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("owner_id", message.getOwnerId());
        v.put("user_id", message.getUserId());
        v.put("packet_id", message.getPacketId());
        v.put("nick_name", message.getNickName());
        v.put("content", message.getContent());
        v.put("type", message.getType());
        v.put("state", message.getState());
        v.put("is_read", message.isRead() ? 1 : 0);
        v.put("un_read", message.getUnRead());
        v.put("time_send", message.getTimeSend());
        // REPLACE on (owner_id, user_id) keeps only the latest message from each user.
        db().insertWithOnConflict("new_friend", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public NewFriendMessage getNewFriendById(String ownerId, String userId) {
        try (Cursor c = db().query("new_friend", null, "owner_id = ? AND user_id = ?",
                new String[]{ownerId, userId}, null, null, null)) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    /** The owner's records, newest first. */
    public List<NewFriendMessage> getAllNewFriendMsg(String ownerId) {
        List<NewFriendMessage> list = new ArrayList<>();
        try (Cursor c = db().query("new_friend", null, "owner_id = ?", new String[]{ownerId},
                null, null, "time_send DESC")) {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        }
        return list;
    }

    /**
     * Marks every record of the owner read in one statement.
     */
    public void markNewFriendRead(String ownerId) {
        ContentValues v = new ContentValues();
        v.put("is_read", 1);
        db().update("new_friend", v, "owner_id = ?", new String[]{ownerId});
    }

    /**
     * Zeros un_read on every record of the owner; is_read is left as it was.
     */
    public void resetAllNewFriendUnRead(String ownerId) {
        ContentValues v = new ContentValues();
        v.put("un_read", 0);
        db().update("new_friend", v, "owner_id = ?", new String[]{ownerId});
    }

    /** Raises the message's user to a contact of its owner in that status (2 friends), adding the row. */
    public void ascensionNewFriend(NewFriendMessage message, int status) {
        // FriendHelper runs first because the status update below changes only an existing friend
        // row.
        FriendHelper.addFriendExtraOperation(message.getOwnerId(), message.getUserId());
        FriendDao.getInstance().updateFriendStatus(message.getOwnerId(), message.getUserId(), status);
    }

    /** Sets the state of every record with that user. */
    public void changeNewFriendState(String userId, int state) {
        ContentValues v = new ContentValues();
        v.put("state", state);
        // No owner filter, so the state changes in every owner's record with that user.
        db().update("new_friend", v, "user_id = ?", new String[]{userId});
    }
}
