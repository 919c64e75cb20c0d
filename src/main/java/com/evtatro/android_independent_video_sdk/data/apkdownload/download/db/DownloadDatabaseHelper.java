/*
 * Opens the single SQLite database that holds download records and wraps insert, query, rawQuery,
 * update and delete around it. getInstance lazily builds one helper per process under a class
 * lock. Each wrapper fetches a readable or writable database before its call and stores it in the
 * database field. onCreate builds the table from the DownloadTable column names, while upgrade and
 * downgrade do nothing, so an existing table stays as it is.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

public final class DownloadDatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "dvx_download.db";

    /**
     * Raising this version calls onUpgrade, which is empty, so the columns of an existing table do
     * not change.
     */
    static final int DATABASE_VERSION = 2;

    public static final String TABLE_NAME = "download_app_tab";

    private static DownloadDatabaseHelper instance = null;

    private SQLiteDatabase database = null;

    public static DownloadDatabaseHelper getInstance(final Context context) {
        // The lock makes concurrent first callers share one instance, built from the context of
        // whichever call gets there first.
        synchronized (DownloadDatabaseHelper.class) {
            if (instance == null) {
                instance = new DownloadDatabaseHelper(context);
            }
            return instance;
        }
    }

    private DownloadDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public boolean insert(final String table, final ContentValues values) {
        database = getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, so only a positive id
        // counts as success.
        return database.insert(table, null, values) > 0;
    }

    public Cursor query(final String table, final String[] projection,
            final String selection, final String[] selectionArgs, final String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        database = getReadableDatabase();
        // No grouping or having is applied; the caller owns the returned cursor and must close it.
        return qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        database = getReadableDatabase();
        return database.rawQuery(sql, selectionArgs);
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        database = getWritableDatabase();
        // Returns the number of rows deleted, which is 0 when nothing matched.
        return database.delete(table, whereClause, whereArgs);
    }

    public int update(final String table, final ContentValues values, final String whereClause,
            final String[] whereArgs) {
        database = getWritableDatabase();
        return database.update(table, values, whereClause, whereArgs);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated create harmless; SQLite accepts long and VARCHAR through
        // type affinity.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ("
                + DownloadTable.ID + " long PRIMARY KEY,"
                + DownloadTable.NAME + " VARCHAR,"
                + DownloadTable.PACKAGE_NAME + " VARCHAR,"
                + DownloadTable.DOWNLOAD_URL + " VARCHAR,"
                + DownloadTable.LOGO_URL + " VARCHAR,"
                + DownloadTable.SIZE + " long,"
                + DownloadTable.VERSION_CODE + " int,"
                + DownloadTable.IS_UPDATE + " int,"
                + DownloadTable.TR + " VARCHAR,"
                + DownloadTable.DOWNLOAD_TIME + " VARCHAR,"
                + DownloadTable.DOWNLOAD_STATUS + " int,"
                + DownloadTable.AUTO_RUN + " int,"
                + DownloadTable.LAUNCH_PORT + " int)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public final static class DownloadTable implements BaseColumns {

        /**
         * The primary key column, so each task id has at most one row.
         */
        public static final String ID = "_app_id";

        public static final String NAME = "_app_name";

        public static final String PACKAGE_NAME = "_app_packagename";

        public static final String DOWNLOAD_URL = "_app_download_url";

        public static final String LOGO_URL = "_app_logo_url";

        public static final String SIZE = "_app_size";

        public static final String VERSION_CODE = "_app_versioncode";

        public static final String IS_UPDATE = "_app_isupdate";

        public static final String TR = "_app_tr";

        public static final String DOWNLOAD_TIME = "_app_download_time";

        public static final String DOWNLOAD_STATUS = "_app_download_status";

        public static final String AUTO_RUN = "_app_autoRun";
        
        public static final String LAUNCH_PORT = "_app_launch_port";
    }

}
