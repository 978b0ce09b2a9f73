/*
 * Caches users as JSON rows in the user table, keyed by user id. A save replaces any earlier row
 * for the same id, and a lookup parses the stored JSON back into a User.
 */
package com.ralriren.xqapp.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.ralriren.xqapp.db.DatabaseHelper;
import com.ralriren.xqapp.db.bean.User;

/** Users as the server last described them, the signed-in one among them. */
public class UserDao {
    private static final UserDao instance = new UserDao();
    /**
     * One Gson instance, shared by writes and reads so both use the same field mapping.
     */
    private final Gson gson = new Gson();

    public static UserDao getInstance() {
        return instance;
    }

    public void saveUser(User user) {
        ContentValues v = new ContentValues();
        v.put("user_id", user.getUserId());
        // The whole object goes in as JSON, including the nested friends relation, so adding a
        // field to User needs no schema change.
        v.put("json", gson.toJson(user));
        DatabaseHelper.getInstance().getWritableDatabase()
                .insertWithOnConflict("user", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public User getUserByUserId(String userId) {
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .query("user", new String[]{"json"}, "user_id = ?", new String[]{userId}, null, null, null)) {
            // Returns null when no row exists. Otherwise the stored text is parsed, so old rows
            // lack any field added later.
            return c.moveToFirst() ? gson.fromJson(c.getString(0), User.class) : null;
        }
    }
}
