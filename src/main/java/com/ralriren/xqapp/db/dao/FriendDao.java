/*
 * Reads and writes the friend table. Rows are keyed by owner and user id, and each call opens the
 * shared helper's writable database. Lookups read only the first match into a Friend. Partial
 * updates change named columns on rows that match by user id or by room id. An update or delete
 * with no matching row changes nothing and raises no error.
 */
package com.ralriren.xqapp.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralriren.xqapp.db.DatabaseHelper;
import com.ralriren.xqapp.db.bean.Friend;
import com.ralriren.xqapp.im.entity.ChatMessage;

/**
 * The contacts and groups of each owner. Where a method takes friendId, a group may be named by
 * its jid or by its room id.
 */
public class FriendDao {
    private static final FriendDao instance = new FriendDao();
    /**
     * friendId is bound twice. For owner A and id "r1" this matches A's row whose user_id is "r1"
     * or whose room_id is "r1".
     */
    private static final String FRIEND = "owner_id = ? AND (user_id = ? OR room_id = ?)";

    public static FriendDao getInstance() {
        return instance;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Columns are found by name, and getColumnIndexOrThrow throws if the schema lacks one.
     */
    private Friend read(Cursor c) {
        Friend f = new Friend();
        f.setOwnerId(c.getString(c.getColumnIndexOrThrow("owner_id")));
        f.setUserId(c.getString(c.getColumnIndexOrThrow("user_id")));
        f.setNickName(c.getString(c.getColumnIndexOrThrow("nick_name")));
        f.setRemarkName(c.getString(c.getColumnIndexOrThrow("remark_name")));
        f.setRoomFlag(c.getInt(c.getColumnIndexOrThrow("room_flag")));
        f.setRoomId(c.getString(c.getColumnIndexOrThrow("room_id")));
        f.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
        f.setContent(c.getString(c.getColumnIndexOrThrow("content")));
        f.setTimeSend(c.getLong(c.getColumnIndexOrThrow("time_send")));
        f.setUnReadNum(c.getInt(c.getColumnIndexOrThrow("un_read_num")));
        f.setChatRecordTimeOut(c.getDouble(c.getColumnIndexOrThrow("chat_record_time_out")));
        return f;
    }

    /**
     * Only the first matching row is returned. try-with-resources closes the cursor on every path.
     */
    private Friend query(String where, String... args) {
        try (Cursor c = db().query("friend", null, where, args, null, null, null)) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    /** The owner's row of that user, or null. */
    public Friend getFriend(String ownerId, String userId) {
        // Matches user_id only, so a group named by its room id is not found here;
        // getMucFriendByRoomId covers that case.
        return query("owner_id = ? AND user_id = ?", ownerId, userId);
    }

    public Friend getMucFriendByRoomId(String ownerId, String roomId) {
        // room_flag = 1 keeps a contact whose room_id happens to be equal from matching.
        return query("owner_id = ? AND room_id = ? AND room_flag = 1", ownerId, roomId);
    }

    /** Stores the row, replacing the one of the same owner and user; null is ignored. */
    public void createOrUpdateFriend(Friend friend) {
        if (friend == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("owner_id", friend.getOwnerId());
        v.put("user_id", friend.getUserId());
        v.put("nick_name", friend.getNickName());
        v.put("remark_name", friend.getRemarkName());
        v.put("room_flag", friend.getRoomFlag());
        v.put("room_id", friend.getRoomId());
        v.put("status", friend.getStatus());
        v.put("content", friend.getContent());
        v.put("time_send", friend.getTimeSend());
        v.put("un_read_num", friend.getUnReadNum());
        v.put("chat_record_time_out", friend.getChatRecordTimeOut());
        // REPLACE deletes any row with the same (owner_id, user_id) and inserts this one, so every
        // column takes the object's value.
        db().insertWithOnConflict("friend", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void update(ContentValues v, String ownerId, String friendId) {
        // Touches only the columns put in v. Other columns keep their stored values.
        db().update("friend", v, FRIEND, new String[]{ownerId, friendId, friendId});
    }

    public void markUserMessageRead(String ownerId, String friendId) {
        ContentValues v = new ContentValues();
        v.put("un_read_num", 0);
        // Sets the unread count to 0 on the matching row.
        update(v, ownerId, friendId);
    }

    public void resetRemarkName(String ownerId, String friendId, String remarkName) {
        ContentValues v = new ContentValues();
        v.put("remark_name", remarkName);
        update(v, ownerId, friendId);
    }

    public void updateNickName(String ownerId, String friendId, String nickName) {
        ContentValues v = new ContentValues();
        v.put("nick_name", nickName);
        update(v, ownerId, friendId);
    }

    public void updateFriendStatus(String ownerId, String friendId, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        update(v, ownerId, friendId);
    }

    /** Sets the last message of the conversation. */
    public void updateLastChatMessage(String ownerId, String friendId, ChatMessage message) {
        ContentValues v = new ContentValues();
        v.put("content", message.getContent());
        v.put("time_send", message.getTimeSend());
        update(v, ownerId, friendId);
    }

    public void updateLastChatMessage(String ownerId, String friendId, String content) {
        ContentValues v = new ContentValues();
        v.put("content", content);
        // Unlike the ChatMessage overload, this leaves time_send unchanged.
        update(v, ownerId, friendId);
    }

    /** Sets the message expiry (days) of that contact or group for every owner. */
    public void updateChatRecordTimeOut(String friendId, double timeOut) {
        ContentValues v = new ContentValues();
        v.put("chat_record_time_out", timeOut);
        // No owner filter, so each signed-in owner's row for that contact or group changes.
        db().update("friend", v, "user_id = ? OR room_id = ?", new String[]{friendId, friendId});
    }

    public void deleteFriend(String ownerId, String friendId) {
        // Removes the contact row only. Messages and other tables are handled by their own DAOs.
        db().delete("friend", FRIEND, new String[]{ownerId, friendId, friendId});
    }
}
