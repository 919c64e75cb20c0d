/*
 * Keeps the SDK's downloaded content in step with the current ad configuration. It handles one
 * main package that is verified and unzipped, plus up to three resource files per ad that are
 * verified and copied into the resource directory. refresh() reconciles the configuration with
 * quests already in flight, then hands new ones to a DownQueue, which reports back through
 * onDownFail and onDownSuccess. Two URL-keyed maps hold the shared state: activeQuests for quests
 * in flight and retryQuests for failed ones awaiting a delayed restart. refresh() must run before
 * any callback, because it creates both maps that the callbacks lock.
 */
package com.up.ads.file;

import com.up.ads.UPAdsSdk;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.down.DownQueue;
import com.up.ads.tool.down.ResQuest;
import com.up.ads.tool.utils.FileReadUtil;
import com.up.ads.tool.utils.Md5Utils;
import com.up.ads.tool.utils.UnZipper;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.ads.core.config.AdConfigRegistry;
import com.up.ads.adapter.unit.AdInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResourceDownloader implements DownQueue.DownCallback {

    private static ResourceDownloader instance = null;

    private long unzipTime;
    private boolean unzipped;

    private Map<String, ResQuest> retryQuests;
    private Map<String, ResQuest> activeQuests;

    private Runnable restartTask;

    private DownQueue downQueue;

    private int maxRetries;
    private int attempts;

    /**
     * The quest for the main package, compared by identity in onDownSuccess to choose unzip over
     * copy. It is null once the package is accepted, or when refresh() found it already unzipped.
     */
    private ResQuest mainQuest;

    public ResourceDownloader() {
        maxRetries = 1;
    }

    public static ResourceDownloader getInstance() {
        if (instance == null) {
            instance = new ResourceDownloader();
        }
        return instance;
    }

    private ResQuest getActiveQuest(String url) {
        return activeQuests != null && activeQuests.containsKey(url) ? activeQuests.get(url) : null;
    }

    /**
     * Registers the quest in activeQuests under its URL, replacing any earlier quest for that URL;
     * the map must already exist.
     */
    private ResQuest createQuest(String url, long size, String md5, String savePath) {
        ResQuest quest = new ResQuest();
        quest.fileSize = size;
        quest.md5 = md5;
        quest.processCallback = this;
        quest.savepath = savePath;
        quest.url = url;
        activeQuests.put(url, quest);
        return quest;
    }

    /**
     * Counts the attempt and keeps the quest for a restart only while the count stays under the
     * configured limit. Example with a limit of 3: retryTimes 1 becomes 2 and is kept, while 2
     * becomes 3 and the quest is dropped.
     */
    private void scheduleRetry(ResQuest quest) {
        quest.retryTimes++;
        if (quest.retryTimes < AdConfigRegistry.getInstance().getRetryLimit()) {
            synchronized (retryQuests) {
                if (!retryQuests.containsKey(quest.url)) {
                    retryQuests.put(quest.url, quest);
                }
            }
        }
    }

    /**
     * Skips URLs whose resource file is already in place. The temp path mirrors the resource path
     * plus a "tmp" suffix, so "x/y.png" downloads to temp/x/y.pngtmp before onDownSuccess copies
     * it.
     */
    private void queueDownload(String url, long size, String md5) {
        if (FilePaths.hasResource(url)) {
            return;
        }
        String relPath = FilePaths.toRelativePath(url);
        File tmpFile = new File(FilePaths.getTempDir(), relPath + "tmp");
        ResQuest quest = createQuest(url, size, md5, tmpFile.getAbsolutePath());
        downQueue.addDownResQuest(quest);
    }

    /**
     * Moves a quest from activeQuests into target so it survives the clearing step in refresh().
     */
    private void transferQuest(Map<String, ResQuest> target, String url) {
        ResQuest quest = getActiveQuest(url);
        if (quest != null) {
            target.put(url, quest);
            if (activeQuests != null) {
                activeQuests.remove(url);
            }
        }
    }

    // Re-queues every pending retry after a short delay.
    private void scheduleRestart() {
        // Only one restart is pending at a time. The task clears the field first, so a failure
        // during the restarted run can schedule the next one. Quests stay in retryQuests until
        // they succeed or reach the limit.
        if (restartTask == null) {
            restartTask = new Runnable() {
                @Override
                public void run() {
                    restartTask = null;
                    synchronized (retryQuests) {
                        for (String key : retryQuests.keySet()) {
                            downQueue.addDownResQuest(retryQuests.get(key));
                        }
                    }
                    downQueue.start();
                }
            };
            TaskScheduler.schedule(restartTask, 5000);
        }
    }

    /**
     * Can be called again whenever the configuration changes; it cancels a pending restart first
     * so retries for dropped URLs are not re-queued.
     */
    public void refresh() {
        AdConfigRegistry config = AdConfigRegistry.getInstance();
        if (config == null) {
            return;
        }
        if (restartTask != null) {
            TaskScheduler.cancel(restartTask);
            restartTask = null;
        }
        if (retryQuests == null) {
            retryQuests = new HashMap<>();
        }
        // Quests for URLs still in the configuration are set aside here; every other active quest
        // is then removed from retries and from the queue.
        Map<String, ResQuest> keptQuests = new HashMap<>();
        String mainUrl = config.getMainUrl();
        transferQuest(keptQuests, mainUrl);

        ArrayList<AdInfo> adInfos = config.getAds();
        if (adInfos != null && activeQuests != null) {
            for (AdInfo info : adInfos) {
                transferQuest(keptQuests, info.url1);
                transferQuest(keptQuests, info.url2);
                transferQuest(keptQuests, info.url3);
            }
        }

        if (activeQuests != null && activeQuests.size() > 0) {
            for (String key : activeQuests.keySet()) {
                synchronized (retryQuests) {
                    retryQuests.remove(key);
                }
                if (downQueue != null) {
                    downQueue.deleteDownResquest(key);
                }
            }
            synchronized (activeQuests) {
                activeQuests.clear();
            }
        }

        if (activeQuests == null) {
            activeQuests = new HashMap<>();
        }
        if (keptQuests.size() > 0) {
            synchronized (activeQuests) {
                activeQuests.putAll(keptQuests);
            }
            keptQuests.clear();
        }

        if (downQueue == null) {
            downQueue = new DownQueue();
        }

        // An active main quest is reused. Otherwise a new one is made only when the stored
        // unzipped URL differs, with a timestamped temp name so each package download gets its own
        // file.
        ResQuest mainActive = getActiveQuest(mainUrl);
        if (mainActive == null) {
            attempts = 0;
            String savedUrl = ConfigStore.getValue(UPAdsSdk.getContext(), AdKeys.KEY_UNZIPPED_URL);
            if (savedUrl == null || !savedUrl.equals(mainUrl)) {
                File tmpFile = new File(FilePaths.getTempDir(),
                        AdKeys.MAIN_PACKAGE_PREFIX + System.currentTimeMillis() + AdKeys.MAIN_PACKAGE_SUFFIX);
                mainActive = createQuest(mainUrl, config.getMainSize(), config.getMainMd5(), tmpFile.getAbsolutePath());
                downQueue.addDownResQuest(mainActive);
            }
        }
        mainQuest = mainActive;
        // The main quest is started explicitly before the ad resources are queued.
        if (mainQuest != null) {
            EventReporter.getInstance().setEventName(AdKeys.EVENT_MAIN_DOWNLOAD_START).report();
            downQueue.start(mainQuest);
        }

        if (adInfos != null) {
            for (AdInfo info : adInfos) {
                queueDownload(info.url1, info.size1, info.md5_1);
                queueDownload(info.url2, info.size2, info.md5_2);
                queueDownload(info.url3, info.size3, info.md5_3);
            }
        }
        downQueue.start();
    }

    /**
     * The first failure only records the quest and schedules a restart; each later failure counts
     * an attempt. Example with a limit of 3 and retryTimes starting at 0: failures two to four
     * raise it to 3. The quest then leaves retryQuests and goes back into activeQuests, where
     * refresh() keeps it and, for the main URL, reuses it instead of creating a new quest.
     */
    @Override
    public void onDownFail(Exception exception, int errorCode, ResQuest quest) {
        synchronized (activeQuests) {
            activeQuests.remove(quest.url);
        }
        EventReporter.getInstance().setEventName(AdKeys.EVENT_DOWNLOAD_FAIL).report();
        synchronized (retryQuests) {
            if (!retryQuests.containsKey(quest.url)) {
                retryQuests.put(quest.url, quest);
                scheduleRestart();
            } else {
                quest.retryTimes++;
                if (quest.retryTimes >= AdConfigRegistry.getInstance().getRetryLimit()) {
                    retryQuests.remove(quest.url);
                    synchronized (activeQuests) {
                        activeQuests.put(quest.url, quest);
                    }
                } else {
                    scheduleRestart();
                }
            }
        }
    }

    /**
     * Progress is not used.
     */
    @Override
    public void onReceive(long received, long total, long delta) {
    }

    @Override
    public void onDownSuccess(ResQuest quest) {
        synchronized (activeQuests) {
            activeQuests.remove(quest.url);
        }
        synchronized (retryQuests) {
            if (retryQuests.containsKey(quest.url)) {
                retryQuests.remove(quest.url);
            }
        }

        // Identity comparison: only the exact quest that refresh() created for the main URL is
        // treated as the package.
        if (mainQuest == quest) {
            EventReporter.getInstance().setEventName(AdKeys.EVENT_MAIN_DOWNLOAD_SUCCESS).report();
            try {
                String localMd5 = Md5Utils.fileMd5(quest.savepath);
                // A null expected MD5 accepts any file.
                if (quest.md5 == null || quest.md5.equals(localMd5)) {
                    mainQuest = null;
                    unzipTime = System.currentTimeMillis();
                    unzipped = true;
                    String unzipDir = FilePaths.getUnzipDir().getAbsolutePath();
                    // The URL is stored only when unzipping succeeds, so a failed unzip leads to a
                    // new download on the next refresh().
                    boolean ok = UnZipper.unzip(quest.savepath, unzipDir) == UnZipper.SUCCESS;
                    if (ok) {
                        // Remembered so that refresh() does not download the same package again.
                        ConfigStore.putValue(UPAdsSdk.getContext(), AdKeys.KEY_UNZIPPED_URL, quest.url);
                    }
                } else {
                    // A mismatching package is deleted and, within the retry limit, restarted
                    // after the delay.
                    File bad = new File(quest.savepath);
                    bad.delete();
                    scheduleRetry(quest);
                    scheduleRestart();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            try {
                File tmpFile = new File(quest.savepath);
                String localMd5 = null;
                if (quest.md5 != null) {
                    localMd5 = Md5Utils.fileMd5(quest.savepath);
                }
                // Resources without an MD5 are accepted unchecked. A mismatch deletes the temp
                // file and keeps the quest for retry, but does not schedule the restart itself.
                if (quest.md5 != null && !quest.md5.equals(localMd5)) {
                    tmpFile.delete();
                    scheduleRetry(quest);
                } else {
                    // Copied to the same path hasResource() checks, so queueDownload() skips this
                    // URL from then on.
                    File dest = new File(FilePaths.getResourceDir(), FilePaths.toRelativePath(quest.url));
                    FileReadUtil.copyFile(tmpFile.getAbsolutePath(), dest.getAbsolutePath());
                    tmpFile.delete();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // Resource retries wait until no other quest is in flight.
            if (activeQuests.size() == 0 && retryQuests.size() > 0) {
                scheduleRestart();
            }
        }
    }

}
