package com.ralriren.xqapp.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralriren.xqapp.db.DatabaseHelper;

/** When each user's or group's avatar last changed, so a new one is not taken from cache. */
public class UserAvatarDao {
    private static final UserAvatarDao instance = new UserAvatarDao();

    public static UserAvatarDao getInstance() {
        return instance;
    }

    /** Marks the avatar as changed now and returns that time. */
    public long saveUpdateTime(String userId) {
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("user_id", userId);
        v.put("time", now);
        DatabaseHelper.getInstance().getWritableDatabase()
                .insertWithOnConflict("user_avatar", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        return now;
    }

    public long getUpdateTime(String userId) {
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .query("user_avatar", new String[]{"time"}, "user_id = ?", new String[]{userId}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }
}
