/*
 * Keeps APK download tasks and reconciles their status with the files on disk and with the
 * installed packages. The constructor opens the database, registers a receiver for package added,
 * removed and replaced broadcasts, and then reloads every stored task into the static TaskRegistry
 * as a TaskRunner keyed by task id. The registry and the database are both updated as tasks
 * change, and excuteDownload is the one path that download, resume and restart all go through.
 * destroy pauses every runner and unregisters the receiver that the constructor registered.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDatabase;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadListener;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadConfig;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadUtils;
import com.evtatro.android_independent_video_sdk.util.FileLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ApkDownloadManager {

	/**下载管理上下文*/
	private Context context;

	/**下载完成广播接收器*/
	private DownloadBroadcastReceiver downloadReceiver;

	/**所有下载进程对象*/
	private ArrayList<DownloadTask> apps;

	/**数据库操作对象*/
	private DownloadDatabase dbHelper;
	
	/**回调传递对象*/
	private DownloadListener listener;

	/**
	 * 构造函数
	 * @param context
	 */
	public ApkDownloadManager(Context context,DownloadListener listener){
		this.context = context;
		// The database must exist before restoreTasks reads from it at the end of the constructor.
		this.dbHelper = new DownloadDatabase(this.context);
		this.listener=listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry package: URIs, so the filter only matches them once this data
		// scheme is added.
		filter.addDataScheme("package");
		downloadReceiver = new DownloadBroadcastReceiver();
		// destroy must be called to balance this registration.
		context.registerReceiver(downloadReceiver, filter);
		restoreTasks();
	}

	/**
	 * 取消用户注册的下载广播
	 */
	private void unregisterReceiver(){
		context.unregisterReceiver(downloadReceiver);
	}

	/**
	 * 刷新下载文件的状态
	 * @param download
	 */
	public DownloadTask refreshStatus(DownloadTask download){
		// Any exception is swallowed, and the task is returned with whatever changes were made
		// before it.
		try{
			final String storePath = DownloadUtils.getFilePath(context, download);
			TaskRunner task = TaskRegistry.get(download.getId());
			if (task != null) {
				DownloadTask current = task.getTask();
				if (current == null) {
					// A runner that holds no task makes the method return null.
					download = null;
				} else {
					int status = current.getStatus();
					// A task at status 0 is returned untouched.
					if (status != 0) {
						boolean taskExist = false;
						switch (status) {
							case 1:
							case 2:
							case 3:
							case 8:
								// A task at 1 is promoted to 3 only while
								// TaskRegistry.runningCount() is below maxTasks. A task at 2 is
								// promoted only if its runner is not running. The promotion is
								// written to both the registry and the database.
								if((status==1&&TaskRegistry.runningCount()<DownloadConfig.maxTasks)
										||(status==2&&!TaskRegistry.get(download.getId()).running)){
									status=3;
									download.setStatus(status);
									TaskRegistry.save(download);
									dbHelper.update(download);
								}
								// Progress is the size of the temp file; if the temp file is
								// missing, the task returns with progress 0 and keeps its status,
								// skipping the removal below.
								taskExist=DownloadUtils.exists(storePath + DownloadConfig.tempSuffix);
								if (taskExist) {
									download.setProgress(DownloadUtils.getFileSize(storePath + DownloadConfig.tempSuffix));
								} else {
									download.setStatus(status);
									download.setProgress(0);
									return download;
								}
								break;
							case 4:
								taskExist=DownloadUtils.exists(storePath);
								break;
							case 5:
								final PackageManager pm = context.getPackageManager();
								try {
									PackageInfo info = pm.getPackageInfo(download.getPackageName(), 0);
									taskExist=info!=null;
								} catch (Exception e) {
									taskExist=false;
								}
								break;
						}
						//假如状态存在异常，如下载的文件在下载中被删除或移除
						if(!taskExist&&DownloadUtils.isNetworkAvailable()){
							dbHelper.remove(download.getId());//从数据库中移除
							TaskRegistry.remove(download.getId());//从全局静态对象中移除
							download.setStatus(0);
						} else {
							download.setStatus(status);
						}
					}
				}
			} else {
					// With no runner, a package that resolves marks the task as source 1 and
					// status 5; NameNotFoundException leaves it unchanged.
					final PackageManager pm = context.getPackageManager();
					try {
						pm.getApplicationInfo(download.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
						download.setSource(1);
						download.setStatus(5);
					} catch (PackageManager.NameNotFoundException e) {}

			}
		}catch(Exception e){}
		return download;
	}

	/**
	 * 返回所有进程的引用
	 * @return ArrayList<DownloadTask>
	 */
	public ArrayList<DownloadTask> getApps() {
		// Reloaded on every call, replacing the previous list.
		apps = DownloadUtils.loadDownloads(context);
		return apps;
	}
	
	/** 设置最大任务数 */
	public void setMaxTasks(int maxTasks) {
		// A static setting, so it affects every manager and the promotion check in refreshStatus.
		DownloadConfig.maxTasks = maxTasks;
	}

	/**
	 * 卸载APK
	 * */
	public void uninstall(final Context context, final DownloadTask download) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + download.getPackageName()));
		context.startActivity(intent);
	}

	/**
	 * 使下载进程执行起来
	 * 
	 * @param download
	 */
	public void excuteDownload(DownloadTask download,boolean retry) {
		TaskRunner task = null;
		FileLogger.error("--excuteDownload--------download");
		// Status 6 is read before it is overwritten with 1 just below.
		boolean cancelled = download.getStatus()==6;
		download.setStatus(1);
		listener.onWait(download);
		// Work proceeds only when no runner is registered or on retry; a plain download of an
		// already registered id just sets status 1 and fires onWait.
		if((task=TaskRegistry.get(download.getId()))==null||(task!=null&&retry)){
			if(cancelled){//如果是取消后重新下载，设置标记
				download.setFlag(1);
			}
			//恢复下载的时候，使用原先的downloadtime来排序
			download.setDownloadTime(!retry?String.valueOf(System.currentTimeMillis()):task==null?download.getDownloadTime():task.getTask().getDownloadTime());
			task=task==null? new TaskRunner(download, context, listener):task;
			task.setTask(download);
			// A retry only refreshes the registry's task. A new download or runner is registered.
			if(retry&&TaskRegistry.get(download.getId())!=null) TaskRegistry.save(download);
			else TaskRegistry.put(download.getId(), task);
			if (!task.initialize(retry)) {
				// The runner starts only when initialize returns false; running is set first so
				// refreshStatus sees it as running.
				task.running = true;
				task.start();
			}
		}
	}

	/**
	 * 设置下载目录
	 * @param dir 下载目录地址
	 */
	public void setDownloadDir(String dir) {
		DownloadConfig.downloadDir = dir;
	}

	/**
	 * 全暂停
	 */
	public void pauseAll() {
		for (TaskRunner task : TaskRegistry.tasks.values()) {
			task.pause();
		}
	}
	

	/**
	 * 安装APK
	 */
	public void installApk(final Context context, DownloadTask download){
		try {
			int version=DownloadUtils.getInstalledVersionCode(context, download.getPackageName());
			if(version>0){
				// An installed version above 0 sets flag 1 and persists it before the install.
				download.setFlag(1);
				dbHelper.update(download);
			}
			String filePath = DownloadUtils.getFilePath(context, download);
			File apk = new File(filePath); 
			if(!apk.exists()){
				Toast.makeText(context, "找不到下载文件,请检查存储卡是否存在!!", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW); 
			// The authority must match a FileProvider declared as the app package plus
			// .fileprovider; the read grant lets the installer open the content URI.
			intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
	

	/** 
	 * 单个下载 
	 * */
	public void download(DownloadTask download) {
		excuteDownload(download,false);
	}
	
	
	/**从数据库恢复所有下载任务*/
	public void restoreTasks(){
		TaskRunner task;
		for(DownloadTask result:dbHelper.loadAll()){
			// Each stored row gets a fresh runner, replacing any runner already registered under
			// the same id.
			task=new TaskRunner(result, context, listener);
			TaskRegistry.put(result.getId(), task);
		}
	}
	

	/**
	 * 打开已下载完成，并且安装了的apk。
	 * */
	public void launchApp(final Context context, final DownloadTask download){
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(download.getPackageName());
		// A null intent, for instance when the package has no launch activity, does nothing.
		if(intent!=null){
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(intent); 
		}
	}
	
	/**
	 * 移除该包的任务和记录后重新开始下载
	 * */
	public void restart(DownloadTask download){
		TaskRegistry.removeByPackage(download.getPackageName());
		dbHelper.removeByPackage(download.getPackageName());
		// Status 6 makes excuteDownload set flag 1, and the false retry gives the task a new
		// download time.
		download.setStatus(6);
		excuteDownload(download,false);
	}
	
	public ArrayList<DownloadTask> getSortedApps() {
		ArrayList<DownloadTask> lst = new ArrayList<>();
		for(TaskRunner task:TaskRegistry.tasks.values()){
			lst.add(task.getTask());
		}
		Collections.sort(lst, new Comparator<DownloadTask>(){

			@Override
			public int compare(DownloadTask lhs, DownloadTask rhs) {
				if (lhs.getDownloadTime() != null
                        && rhs.getDownloadTime() != null) {
                    // Times are compared as strings, greatest first, so the newest downloads lead;
                    // if either time is null, the pair counts as equal.
                    return rhs.getDownloadTime().compareTo(lhs.getDownloadTime());
                } else {
                    return 0;
                }
			}

		});
		return  lst;
	}

	public void onStatusChanged(Context context, DownloadTask download){
	}
	/** 停止下载进程 */
	public void pause(DownloadTask download) {
		TaskRunner task = TaskRegistry.get(download.getId());
		// A task with no runner is ignored.
		if (task != null) {
			task.pause();
		}
	}
	
	
	/** 
	 * 停止所有下载进程 
	 * */
	public void destroy() {
			try{
				// Exceptions are swallowed, for example when the receiver is already unregistered.
				pauseAll();
				unregisterReceiver();
			}catch(Exception e){
			}
	}

	/** 
	 * 重新开始下载进程 
	 * */
	public void resume(DownloadTask download) {
		excuteDownload(download, true);
	}

	/**删除安装文件*/
	public void delete(DownloadTask download) {
		try {
			TaskRunner task = TaskRegistry.get(download.getId());
			if(task!=null){
				// Status 2 is read from the runner's task, while status 4 below is read from the
				// argument; a completed task loses its final file, any other loses its temp file.
				if(task.getTask().getStatus()==2){ //状态为2时直接取消任务
					task.cancel();
				}else{	//删除下载文件或临时文件，重置状态并从数据库移除
					String pathEx = DownloadUtils.getFilePath(context, download)+ DownloadConfig.tempSuffix;
					DownloadUtils.deleteFile(download.getStatus()==4?DownloadUtils.getFilePath(context, download):pathEx); 
					download.setStatus(0);
					download.setProgress(0);
					dbHelper.remove(download.getId());
					listener.onCancel(download);
				}
				// The registry entry is removed in both branches.
				TaskRegistry.remove(download.getId());
			}
		} catch (Exception e) {
		}
	}
}
