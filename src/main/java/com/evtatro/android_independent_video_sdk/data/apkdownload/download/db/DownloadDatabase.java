/*
 * Stores DownloadTask rows in the download table through DownloadDatabaseHelper and rebuilds tasks
 * from them. A write goes by id: it tries an update first and inserts only when no row matched, so
 * one call serves both new and known tasks. Deletes go by id or by package name. markUpdated
 * touches only the update flag column. loadAll reads every row back into new DownloadTask objects,
 * filling the same seven columns that update writes; progress and source are not stored.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDatabaseHelper.DownloadTable;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务表的读写
 */
public class DownloadDatabase {

    private DownloadDatabaseHelper helper;

    public DownloadDatabase(Context context) {
        this.helper = DownloadDatabaseHelper.getInstance(context);
    }

    /**
     * 按 id 更新，没有该行时插入
     */
    public void update(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put(DownloadTable.ID, task.getId());
        values.put(DownloadTable.NAME, task.getName());
        values.put(DownloadTable.PACKAGE_NAME, task.getPackageName());
        values.put(DownloadTable.DOWNLOAD_URL, task.getUrl());
        values.put(DownloadTable.IS_UPDATE, task.getFlag());
        values.put(DownloadTable.DOWNLOAD_TIME, task.getDownloadTime());
        values.put(DownloadTable.DOWNLOAD_STATUS, task.getStatus());
        // The update returns the number of affected rows. A result of 0 means no row has this id
        // yet, so the same values, id included, are inserted. A second call with the same task
        // then takes the update branch.
        if (helper.update(DownloadDatabaseHelper.TABLE_NAME, values, DownloadTable.ID + "=?",
                new String[]{String.valueOf(task.getId())}) == 0) {
            helper.insert(DownloadDatabaseHelper.TABLE_NAME, values);
        }
    }

    public void remove(long id) {
        helper.delete(DownloadDatabaseHelper.TABLE_NAME, DownloadTable.ID + "=?", new String[]{String.valueOf(id)});
    }

    public void removeByPackage(String packageName) {
        // Deletes every row whose package column equals packageName, so all tasks recorded for one
        // package are removed together.
        helper.delete(DownloadDatabaseHelper.TABLE_NAME, DownloadTable.PACKAGE_NAME + "=?", new String[]{packageName});
    }

    public void delete(long id) {
        remove(id);
    }

    public void delete(String packageName) {
        removeByPackage(packageName);
    }

    /**
     * 包已被更新：清除更新标记
     */
    public void markUpdated(DownloadTask task) {
        // The in-memory task is cleared as well as the row, so a caller holding it sees flag 0
        // without reloading. Unlike update, nothing is inserted when no row has this id.
        task.setFlag(0);
        ContentValues values = new ContentValues();
        values.put(DownloadTable.IS_UPDATE, 0);
        helper.update(DownloadDatabaseHelper.TABLE_NAME, values, DownloadTable.ID + "=?",
                new String[]{String.valueOf(task.getId())});
    }

    public List<DownloadTask> loadAll() {
        List<DownloadTask> list = new ArrayList<>();
        // Reads all columns of all rows, in no specified order. The finally block closes the
        // cursor even when a column lookup throws.
        Cursor cursor = helper.query(DownloadDatabaseHelper.TABLE_NAME, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent.
                // That aborts the whole load instead of returning a partial list.
                task.setId(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadTable.ID)));
                task.setName(cursor.getString(cursor.getColumnIndexOrThrow(DownloadTable.NAME)));
                task.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow(DownloadTable.PACKAGE_NAME)));
                task.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(DownloadTable.DOWNLOAD_URL)));
                task.setFlag(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadTable.IS_UPDATE)));
                task.setDownloadTime(cursor.getString(cursor.getColumnIndexOrThrow(DownloadTable.DOWNLOAD_TIME)));
                task.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadTable.DOWNLOAD_STATUS)));
                list.add(task);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
