/*
 * Deletes one owner's pending history fetches for a single conversation from msg_roam_task.
 */
package com.ralriren.xqapp.db.dao;

import com.ralriren.xqapp.db.DatabaseHelper;

/** Pending fetches of a conversation's history from the server. */
public class MsgRoamTaskDao {
    private static final MsgRoamTaskDao instance = new MsgRoamTaskDao();

    public static MsgRoamTaskDao getInstance() {
        return instance;
    }

    /**
     * Removes every pending fetch with that user or group for the owner; no matching rows is not
     * an error.
     */
    public void deleteFriendMsgRoamTaskList(String ownerId, String userId) {
        DatabaseHelper.getInstance().getWritableDatabase()
                .delete("msg_roam_task", "owner_id = ? AND user_id = ?", new String[]{ownerId, userId});
    }
}
