/*
 * Keeps grants in one SQLite table, created on first open, and serves it through ContentProvider
 * queries, inserts, updates and deletes. Every operation ignores the Uri it is given and works on
 * the authority table, passing selection and arguments straight to SQLiteDatabase. The helper is
 * built in onCreate, so every other method depends on that having run; the database itself opens
 * on the first read or write.
 */
package net.dx.captiveportal.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 上网权限表的提供者；同一Mac多次授权时，最新的授权排在最前
 */
public class AuthorityProvider extends ContentProvider {

    private static final String DATABASE_NAME = "captiveportal.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Newest time first, so the first row of a query for one MAC that gives no order is its latest
     * grant.
     */
    private static final String DEFAULT_SORT_ORDER = AuthorityTableMetaData.TIME + " DESC";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + AuthorityTableMetaData.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + AuthorityTableMetaData.MAC + " TEXT NOT NULL, " + AuthorityTableMetaData.TIME + " INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Callers that pass no order get DEFAULT_SORT_ORDER; an explicit order replaces it
        // entirely.
        if (sortOrder == null) sortOrder = DEFAULT_SORT_ORDER;
        return helper.getReadableDatabase().query(AuthorityTableMetaData.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return AuthorityTableMetaData.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(AuthorityTableMetaData.TABLE_NAME, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(AuthorityTableMetaData.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(AuthorityTableMetaData.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(AuthorityTableMetaData.TABLE_NAME, values, selection, selectionArgs);
    }
}
