package com.ralriren.xqapp.db.dao;

import com.ralriren.xqapp.db.DatabaseHelper;

/** The stored messages of each owner's conversations. */
public class ChatMessageDao {
    private static final ChatMessageDao instance = new ChatMessageDao();

    public static ChatMessageDao getInstance() {
        return instance;
    }

    /** Removes the owner's whole conversation with that user or group. */
    public void deleteMessageTable(String ownerId, String friendId) {
        DatabaseHelper.getInstance().getWritableDatabase()
                .delete("chat_message", "owner_id = ? AND friend_id = ?", new String[]{ownerId, friendId});
    }
}
