/*
 * Opens the app's single SQLite file, version 1, through a lazily created, process-wide helper,
 * and creates every table on first open. The DAOs get readable or writable databases from
 * getInstance() for each call.
 */
package com.ralriren.xqapp.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.blankj.utilcode.util.Utils;

/**
 * The app's local database: one schema for every DAO.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created on first getInstance(); synchronized keeps two threads from building two helpers.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper() {
        // Uses Utils.getApp(), so XqApplication must have run Utils.init first.
        super(Utils.getApp(), "xq.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key (owner_id, user_id) allows one row per owner and contact. The REPLACE
        // inserts in FriendDao depend on it. chat_record_time_out defaults to -1.
        db.execSQL("CREATE TABLE friend (owner_id TEXT, user_id TEXT, nick_name TEXT, remark_name TEXT,"
                + " room_flag INTEGER DEFAULT 0, room_id TEXT, status INTEGER DEFAULT 0, content TEXT,"
                + " time_send INTEGER DEFAULT 0, un_read_num INTEGER DEFAULT 0,"
                + " chat_record_time_out REAL DEFAULT -1, PRIMARY KEY (owner_id, user_id))");
        // Same composite key, so a later record for the same owner and user replaces the earlier
        // one.
        db.execSQL("CREATE TABLE new_friend (owner_id TEXT, user_id TEXT, packet_id TEXT, nick_name TEXT,"
                + " content TEXT, type INTEGER, state INTEGER, is_read INTEGER DEFAULT 0,"
                + " un_read INTEGER DEFAULT 0, time_send INTEGER, PRIMARY KEY (owner_id, user_id))");
        // Stores each user as a JSON text keyed by id, as UserDao reads and writes it.
        db.execSQL("CREATE TABLE user (user_id TEXT PRIMARY KEY, json TEXT)");
        // No key or uniqueness, so the same packet_id can be stored twice.
        db.execSQL("CREATE TABLE chat_message (owner_id TEXT, friend_id TEXT, packet_id TEXT, content TEXT,"
                + " type INTEGER, from_user_id TEXT, time_send INTEGER)");
        db.execSQL("CREATE TABLE room_member (room_id TEXT, user_id TEXT, nick_name TEXT, role INTEGER)");
        db.execSQL("CREATE TABLE msg_roam_task (owner_id TEXT, user_id TEXT, start_time INTEGER, end_time INTEGER)");
        db.execSQL("CREATE TABLE user_avatar (user_id TEXT PRIMARY KEY, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
