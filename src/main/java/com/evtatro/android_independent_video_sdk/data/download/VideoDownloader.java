/*
 * Starts a download of a video URL through an external call and turns each of its callbacks into a
 * Message posted to a Handler, so listeners are called on the Looper of the thread that built this
 * object. The constructor fixes the task id, URL, progress listener and derived file name. The
 * status listener is set only by startDownload(listener), before the download begins. Start and
 * progress messages go to the progress listener; a result goes to the status listener when one is
 * set, and otherwise to the progress listener as an error.
 */
package com.evtatro.android_independent_video_sdk.data.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evtatro.android_independent_video_sdk.util.LogUtils;

import java.io.File;

public class VideoDownloader {

	/**
	 * The file name is derived once here, so a later change to videoUrl would not update it.
	 */
	public VideoDownloader(Context context, int taskId, String url, DownloadProgressListener progressListener) {
		this.context = context;
		this.taskId = taskId;
		this.videoUrl = url;
		this.progressListener = progressListener;

		this.fileName = this.extractFileName(videoUrl);
	}

	private Context context = null;
	private DownloadStatusListener statusListener;
	private DownloadProgressListener progressListener;

	/**
	 * Codes 2 to 4 reach only the progress listener, 5 to 7 only the status listener, and 1
	 * reaches both.
	 */
	private final int MSG_START = 1;
	private final int MSG_PROGRESS = 2;
	private final int MSG_DOWNLOADED = 3;
	private final int MSG_ERROR = 4;
 
	private final int MSG_REPEAT_DOWNLOAD = 5;
	private final int MSG_EXISTING_FILE = 6;
	private final int MSG_FAIL = 7;
	
	private final String TAG = VideoDownloader.class.getName();
	private int taskId = -1;
	private String videoUrl = null;
	private String fileName = null;

	private String extractFileName(String videoUrl) {
		String fileName = null;
		if (!TextUtils.isEmpty(videoUrl)) {
			fileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1, videoUrl.length());
			if (!TextUtils.isEmpty(fileName) && (fileName.length() > 200)) {
				fileName = fileName.substring(fileName.length() - 200);
			}
		}
		return fileName;
	}

	private void handleStart(Message msg) {
		if (statusListener != null) {
			statusListener.onStatusChanged(DownloadStatus.Start, null);
		}
		if (progressListener != null) {
			progressListener.onDownloadStart(taskId);
		}
	}

	/**
	 * The listener receives count before current, the reverse of the order in which the callback
	 * supplies them.
	 */
	private void handleProgress(Message msg) {
		long count = msg.getData().getLong("count");
		long current = msg.getData().getLong("current");
		if (progressListener != null) {
			progressListener.onDownloadProgress(taskId, count, current);
		}
	}

	private void handleDownloaded(Message msg) {
		if (progressListener != null) {
			String filePath = msg.getData().getString("path");
			progressListener.onDownloadComplete(taskId, filePath);
		}
	}

	private void handleError(Message msg) {
		if (progressListener != null) {
			progressListener.onDownloadError(taskId, msg.getData().getString("error"));
		}
	}

	private void handleRepeatDownload(Message msg){
		if(statusListener != null) {
			statusListener.onStatusChanged(DownloadStatus.Progressing, null);
		}
	}
	
	private void handleExistingFile(Message msg) {
		if (statusListener != null) {
			String filePath = msg.getData().getString("path");
			statusListener.onStatusChanged(DownloadStatus.Completed, filePath);
		}
		
	}
	
	private void handleFail(Message msg) {
		if (statusListener != null) {
			statusListener.onStatusChanged(DownloadStatus.Fail, null);
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so that thread needs
	 * a Looper.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_START:
				handleStart(msg);
				break;
			case MSG_PROGRESS:
				handleProgress(msg);
				break;
			case MSG_DOWNLOADED:
				handleDownloaded(msg);
				break;
			case MSG_ERROR:
				handleError(msg);
				break;
			case MSG_REPEAT_DOWNLOAD:
				handleRepeatDownload(msg);
				break;
			case MSG_EXISTING_FILE:
				handleExistingFile(msg);
				break;
			case MSG_FAIL:
				handleFail(msg);
				break;
			default:
				break;
			}
		}

	};

	public void startDownload() {

		// Returning here posts no message, so neither listener hears about the skipped download.
		if (TextUtils.isEmpty(videoUrl)) {
			LogUtils.error("the video url can not be  null");
			return;
		}

		cn.domob.android.a.a.a().a(context, videoUrl, null, fileName, false, null, null, new cn.domob.android.a.c() {

			@Override
			public void a(long current, long count) {
				// obtainMessage reuses pooled messages, and sendMessage hands each one to
				// handleMessage in posting order.
				Message msg = handler.obtainMessage();
				msg.what = MSG_PROGRESS;
				Bundle bundle = new Bundle();
				bundle.putLong("current", current);
				bundle.putLong("count", count);

				msg.setData(bundle);
				handler.sendMessage(msg);
			}

			@Override
			public void a(cn.domob.android.a.b downloadResult) {
				Message msg = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("url", downloadResult.e());
				if (downloadResult.d() != null) {
					bundle.putString("path", downloadResult.d().getPath());
				}
				bundle.putString("error", downloadResult.c());
				
				msg.setData(bundle);
				// Without a status listener every result is reported to the progress listener as an error
				if (statusListener != null){
					// Repeat maps to Progressing, an existing file to Completed with its path, and
					// any other result to Fail.
					if (downloadResult.a() == cn.domob.android.a.b.a.REPEAT_DOWNLOAD) {
						msg.what = MSG_REPEAT_DOWNLOAD;
					} else if (downloadResult.a() == cn.domob.android.a.b.a.DOWNLOADFILE_EXISTING) {
						msg.what = MSG_EXISTING_FILE;
					} else {
						msg.what = MSG_FAIL;
					}
				} else {
					msg.what = MSG_ERROR;
				}
				
				handler.sendMessage(msg);

			}

			@Override
			public void a(String url, String fileName) {
				Message msg = handler.obtainMessage();
				msg.what = MSG_START;
				handler.sendMessage(msg);
			}

			@Override
			public void a(String url, String fileName, String message, File localFile) {
				Message msg = handler.obtainMessage();
				msg.what = MSG_DOWNLOADED;
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("path", localFile.getPath());
				msg.setData(bundle);
				handler.sendMessage(msg);
			}

		});
	}
	
	/**
	 * The listener is stored before starting, so result routing sees it; passing null behaves like
	 * startDownload().
	 */
	public void startDownload(DownloadStatusListener listener) {
		this.statusListener = listener;
		this.startDownload();
	}
}
