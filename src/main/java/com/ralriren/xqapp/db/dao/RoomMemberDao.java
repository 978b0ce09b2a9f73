/*
 * Clears the stored member list of one group from room_member.
 */
package com.ralriren.xqapp.db.dao;

import com.ralriren.xqapp.db.DatabaseHelper;

/** The known members of each group. */
public class RoomMemberDao {
    private static final RoomMemberDao instance = new RoomMemberDao();

    public static RoomMemberDao getInstance() {
        return instance;
    }

    /**
     * Deletes every member row of that room, whoever owns it.
     */
    public void deleteRoomMemberTable(String roomId) {
        DatabaseHelper.getInstance().getWritableDatabase()
                .delete("room_member", "room_id = ?", new String[]{roomId});
    }
}
