/*
 * Collects ad events and sends them to a report endpoint in batches, off the caller's thread.
 * createEvent only builds and enqueues records once reporting has been enabled. A single lazily
 * created ReportWorker owns a HandlerThread, and its pending list is touched only from that thread
 * through message codes: 1001 enqueues a record, 1002 flushes and 1003 re-checks device ids. A
 * flush waits for device ids, with a time limit, makes sure an sdk_init event goes out alone as
 * the first batch, and then sends up to 16 records per batch through ReportSender. The sender's
 * completion listener schedules the next flush.
 */
package com.up.ads.report;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.up.ads.UPAdsSdk;
import com.up.channel.Util;

import java.util.ArrayList;

public class AdsReporter {

    private static ReportWorker worker;
    /**
     * -1 means never set, 0 disabled and 1 enabled. The -1 state lets setEnabled tell the first
     * enable apart from a later re-enable.
     */
    private static int reportState = -1;

    /**
     * Returns null and enqueues nothing unless reporting is enabled. Null arguments become empty
     * strings, so the sender never sees null fields.
     */
    public static EventRecord createEvent(String event, String value, String token, String extra) {
        EventRecord record = null;
        if (reportState == 1) {
            ensureWorker();
            record = new EventRecord();
            record.token = orEmpty(token);
            record.name = orEmpty(event);
            record.value = orEmpty(value);
            record.extra = orEmpty(extra);
            record.extraData = "";
            record.time = System.currentTimeMillis();
            worker.enqueue(record);
        }
        return record;
    }

    public static void setEnabled(boolean enabled) {
        int old = reportState;
        reportState = enabled ? 1 : 0;
        // sdk_init is queued only when moving from the unset state. A sequence of false then true
        // gives old 0, so nothing is queued here, though the worker still synthesizes an sdk_init
        // for its first batch.
        if (enabled && old == -1) {
            ensureWorker();
            reportSdkInit();
        }
    }

    public static boolean isEnabled() {
        return reportState == 1;
    }

    /**
     * Double-checked creation, so the worker and its thread are built once even if events arrive
     * concurrently.
     */
    private static void ensureWorker() {
        if (worker == null) {
            synchronized (AdsReporter.class) {
                if (worker == null) {
                    worker = new ReportWorker();
                }
            }
        }
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    private static void reportSdkInit() {
        createEvent("sdk_init", null, null, null);
    }

    /**
     * All fields except the handler are used only on the handler thread, which is why the pending
     * list needs no locking.
     */
    static class ReportWorker {
        private HandlerThread thread;
        private Handler handler;
        private ArrayList<EventRecord> pending;
        private ReportSender sender;
        private DeviceInfo deviceInfo;
        private boolean initSent;
        private long startTime;

        private Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1001:
                        if (message.obj instanceof EventRecord) {
                            pending.add((EventRecord) message.obj);
                        }
                        // While a batch is in flight, new records just wait in the list. The
                        // completion listener's delayed flush picks them up.
                        if (!sender.sending) {
                            processQueue();
                        }
                        break;
                    case 1002:
                        flushPending();
                        break;
                    case 1003:
                        processQueue();
                        break;
                }
                return true;
            }
        };

        private ReportListener reportListener = new ReportListener() {
            @Override
            public void onStateChanged(boolean attempted) {
                // Any flush that is already queued is replaced, so completions arriving in quick
                // succession lead to one flush 500 ms later.
                handler.removeMessages(1002);
                handler.sendEmptyMessageDelayed(1002, 500);
            }
        };

        ReportWorker() {
            thread = new HandlerThread("OnlineReporter-Ads");
            thread.start();
            handler = new Handler(thread.getLooper(), callback);
            pending = new ArrayList<>();
            // Start of the 50 second limit that processQueue uses to stop waiting for device ids.
            startTime = System.currentTimeMillis();
            sender = new ReportSender();
            sender.listener = reportListener;
        }

        // waits for the device ids before flushing, but no longer than 50 seconds
        private void processQueue() {
            // Collection returns null when there is no SDK context. In that case the code keeps
            // polling every 2 seconds and never takes the time-limit branch, which needs non-null
            // info.
            if (deviceInfo == null) {
                deviceInfo = DeviceInfoCollector.collectInfo();
            }
            // Once any id is known, a flush is scheduled 1.5 seconds later instead of polling
            // again.
            if (DeviceInfoCollector.refreshInfo(deviceInfo)) {
                handler.sendEmptyMessageDelayed(1002, 1500);
            } else {
                if (deviceInfo != null) {
                    // Example: with no ids after 51 seconds (51000 > 50000), the flush runs right
                    // away with whatever info was collected.
                    if (System.currentTimeMillis() - startTime > 50000) {
                        handler.sendEmptyMessage(1002);
                        return;
                    }
                }
                // Clearing the pending poll first keeps only one 1003 queued, even when many
                // enqueues call processQueue.
                if (handler.hasMessages(1003)) {
                    handler.removeMessages(1003);
                }
                handler.sendEmptyMessageDelayed(1003, 2000);
            }
        }

        private void flushPending() {
            // While offline, the flush is retried every 2 seconds, and the records stay in
            // pending.
            if (!Util.isNetworkAvailable(UPAdsSdk.getContext())) {
                handler.sendEmptyMessageDelayed(1002, 2000);
                return;
            }
            handler.removeMessages(1002);
            // A batch is still in flight, possibly waiting for the network to return, so the flush
            // is retried after 1 second rather than sent alongside it.
            if (sender.sending) {
                handler.sendEmptyMessageDelayed(1002, 1000);
                return;
            }
            if (pending.size() > 0) {
                ArrayList<EventRecord> toSend = new ArrayList<>();

                if (initSent) {
                    // Takes records from the front, oldest first, until 16 are taken or the list
                    // is empty. For example, 20 pending records give a batch of 16 now and a batch
                    // of 4 on the next flush.
                    int batchSize = 1;
                    while (true) {
                        toSend.add(pending.remove(0));
                        if (batchSize >= 16 || pending.size() <= 0) {
                            break;
                        }
                        batchSize++;
                    }
                } else {
                    // the first batch carries only the sdk_init event
                    int count = pending.size();
                    for (int idx = 0; idx < count; idx++) {
                        EventRecord rec = pending.get(idx);
                        if (rec.name.equals("sdk_init")) {
                            toSend.add(rec);
                            initSent = true;
                            pending.remove(idx);
                            break;
                        }
                    }
                    // No sdk_init was queued, so one is built here. It is sent alone, and the
                    // pending records wait for the next flush.
                    if (!initSent) {
                        EventRecord sdkInit = new EventRecord();
                        sdkInit.token = orEmpty(null);
                        sdkInit.name = orEmpty("sdk_init");
                        sdkInit.value = orEmpty(null);
                        sdkInit.extra = orEmpty(null);
                        sdkInit.extraData = "";
                        sdkInit.time = System.currentTimeMillis();
                        toSend.add(sdkInit);
                        initSent = true;
                    }
                }

                // The records in this batch have already been removed from pending, and the sender
                // does not put them back.
                sender.send(deviceInfo, toSend);
            }
        }

        /**
         * Posting to the handler hands the record to the worker thread, so callers on any thread
         * never touch the pending list.
         */
        void enqueue(EventRecord record) {
            Message msg = new Message();
            msg.what = 1001;
            msg.obj = record;
            handler.sendMessage(msg);
        }
    }
}
