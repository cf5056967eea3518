/*
 * Keeps saved credentials in one SQLite table with title, username, password and notes columns,
 * and offers insert, delete, update and query calls keyed by the integer row id. Callers build it
 * with a Context and must call open() first, which creates the helper and stores a writable
 * database in mDb. They call close() when done. The nested helper creates the table on first open,
 * and on a version upgrade it drops the table and builds it again. The transaction methods pass
 * straight to mDb so callers can group several writes.
 */
package com.elritec.passwordvault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PasswordsDbAdapter {

    public static final String KEY_TITLE = "title";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_NOTE = "notes";
    public static final String KEY_ROWID = "_id";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "data";
    /**
     * Raising this number makes existing installs run onUpgrade, which deletes every stored row.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_TABLE = "notes";

    /**
     * Column names must match the KEY_ constants, since every query and insert names columns
     * through them. Each data column is NOT NULL, so a null argument makes the write fail.
     */
    private static final String DATABASE_CREATE =
        "create table notes (_id integer primary key autoincrement, "
                + "title text not null, username text not null, password text not null, notes text not null);";

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The drop must come first, because onCreate's plain CREATE TABLE fails if the table
            // still exists.
            db.execSQL("DROP TABLE IF EXISTS notes");
            onCreate(db);
        }
    }


    public PasswordsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }


    /**
     * Returns this so construction and open can be chained. getWritableDatabase may run onCreate
     * or onUpgrade first.
     */
    public PasswordsDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }


    /**
     * Use with setTransactionSuccessful after the writes and endTransaction last. Ending without
     * marking success rolls the writes back.
     */
    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public long createPassword(String title, String username, String password, String note) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_USERNAME, username);
        initialValues.put(KEY_PASSWORD, password);
        initialValues.put(KEY_NOTE, note);

        // Gives the new row id, or -1 if the insert failed, for example on a null field.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deletePassword(long rowId) {

        // True only if a row with that id existed and was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public Cursor fetchAllPasswords() {

        // A null selection and null order return every row in no set order. The caller owns the
        // cursor and must close it.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TITLE,
                KEY_USERNAME, KEY_PASSWORD, KEY_NOTE}, null, null, null, null, null);
    }

    public Cursor fetchPassword(long rowId) throws SQLException {

        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                    KEY_TITLE, KEY_USERNAME, KEY_PASSWORD, KEY_NOTE}, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        // With no matching row, moveToFirst returns false and the cursor is empty, so callers
        // should check getCount before reading.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updatePassword(long rowId, String title, String username, String password, String note) {
        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, title);
        args.put(KEY_USERNAME, username);
        args.put(KEY_PASSWORD, password);
        args.put(KEY_NOTE, note);

        // True only if a row with that id existed.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
