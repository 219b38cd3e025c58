package app.logging;

import helpers.Result;

import tasks.DispatchRunnable;

import app.core.BackgroundJob;
import app.core.SecretStore;

import kotlin.NoWhenBranchMatchedException;

import app.net.ApiResult;
import app.net.FailureWithResponse;
import app.net.IoErrorDetail;
import network.RequestBuilder;
import app.net.SuccessMessage;

import kotlin.collections.MapsKt;

import android.util.Log;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;

import app.util.JsonUtils;

import mediaprojection.LogRingBuffer;
import kotlin.text.CharsKt;

import app.util.Logger;

import parsing.LogKeyParser;

/**
 * Combines app log entries and logcat lines into text batches and uploads them oldest first. It
 * keeps at most 100 batches, and a failed batch stays queued.
 */
public final class LogUploader {

    public String uploadUrl;

    public final int maxPending;
    public final LogRingBuffer logQueue;
    public final AtomicBoolean uploadStopped;
    public final Semaphore wakeSignal;
    public final Vector pendingBatches;

    public volatile LogLevel minimumLevel;

    public long totalConsumeTimeMillis;
    public long consumeCount;

    public final Thread uploadThread;

    public LogUploader() {
        LogRingBuffer buffer = new LogRingBuffer(5);
        // Reverse order puts the newest key at firstKey().
        Comparator comparator = Comparator.reverseOrder();
        Intrinsics.checkNotNullExpressionValue(comparator, "reverseOrder(...)");
        Pair[] pairs = {};
        TreeMap map = new TreeMap<>(comparator);
        MapsKt.putAll(map, pairs);
        buffer.entries = map;
        this.logQueue = buffer;
        this.uploadStopped = new AtomicBoolean(false);
        this.wakeSignal = new Semaphore(0);
        this.pendingBatches = new Vector();
        this.minimumLevel = LogLevel.DEBUG;
        SecretStore secretStore = SecretStore.instance;
        // Restores saved state. A malformed logMap or date field is logged and the whole restore
        // is skipped.
        String string = SecretStore.readEncrypted(secretStore, "JSON_LOGCAT");
        if (string != null) {
            Map json = JsonUtils.parseObject(string);
            Object obj = json.get("logMap");
            Object obj2 = json.get("highestLogDateRead");
            Object obj3 = json.get("highestLogDateConsumed");
            if (!(obj instanceof Map)) {
                Log.e("LogCat", "Error parsing logcat data: " + obj);
            } else if (obj2 != null && !(obj2 instanceof String)) {
                Log.e("LogCat", "Error parsing highestLogDateRead: " + obj2);
            } else if (obj3 == null || (obj3 instanceof String)) {
                if (obj2 != null) {
                    try {
                        LocalDateTime parse = LocalDateTime.parse((CharSequence) obj2);
                        LocalDateTime localDateTime = (LocalDateTime) this.logQueue.highestLogDateRead;
                        // Keeps the later of the current and the stored read date.
                        if (localDateTime == null || ((localDateTime != null && parse.isAfter(localDateTime)))) {
                            this.logQueue.highestLogDateRead = parse;
                        }
                    } catch (Exception e) {
                        Log.e("LogCat", "Error parsing highestLogDateRead: " + e);
                    }
                }
                if (obj3 != null) {
                    try {
                        this.logQueue.highestLogDateConsumed = LocalDateTime.parse((CharSequence) obj3);
                    } catch (Exception e2) {
                        Log.e("LogCat", "Error parsing highestLogDateRead: " + e2);
                    }
                }
                Iterator it = ((Map) obj).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    try {
                        LogKey logKey = LogKeyParser.parse(String.valueOf(entry.getKey()));
                        LocalDateTime entryDate = logKey.timestamp;
                        String valueOf = String.valueOf(entry.getValue());
                        LocalDateTime consumedDate = (LocalDateTime) this.logQueue.highestLogDateConsumed;
                        // entries older than what was already consumed are dropped
                        if (consumedDate != null && entryDate.isBefore(consumedDate)) {
                            continue;
                        }
                        LocalDateTime readDate = (LocalDateTime) this.logQueue.highestLogDateRead;
                        if (readDate == null || entryDate.isAfter(readDate)) {
                            this.logQueue.highestLogDateRead = entryDate;
                        }
                        ((TreeMap) this.logQueue.entries).put(logKey, valueOf);
                    } catch (Exception e3) {
                        // A bad entry skips only itself.
                        Log.e("LogCat", "Error parsing logcat entry: " + e3);
                    }
                }
                TreeMap treeMap = (TreeMap) this.logQueue.entries;
                if (!treeMap.isEmpty()) {
                    LogRingBuffer logRingBuffer = this.logQueue;
                    // The newest restored key becomes highestLogDateRead, replacing the stored
                    // value.
                    LocalDateTime newestDate = ((LogKey) treeMap.firstKey()).timestamp;
                    logRingBuffer.highestLogDateRead = newestDate;
                }
            } else {
                Log.e("LogCat", "Error parsing highestLogDateConsumed: " + obj3);
            }
        }
        BackgroundJob job = new BackgroundJob(2, this);
        Runtime.getRuntime().addShutdownHook(new Thread(new DispatchRunnable(6, job)));
        this.uploadThread = new Thread(new DispatchRunnable(8, this));
        // maxPending 6 gives consumeLogs a count of 5 and a skip threshold of 6000 ms.
        this.maxPending = 6;
    }

    public final void uploadLogs() {
        if (this.uploadUrl == null) {
            return;
        }
        RequestBuilder networkState = ApiResult.networkState;
        Intrinsics.checkNotNull(networkState);
        // Returns before the swap, so offline entries stay in LogBuffer for the next call.
        if (!networkState.isConnected()) {
            LinkedList linkedList = LogBuffer.pendingLogs;
            Logger.info("LogUploader", "No network connection, deferring log upload");
            return;
        }
        int maxPending = this.maxPending - 1;
        // Never negative. With maxPending 6 this is 5.
        Integer largestCount = Integer.max(0, maxPending);
        StringBuilder sb = new StringBuilder();
        LinkedList linkedList2 = LogBuffer.pendingLogs;
        LinkedList linkedList3 = new LinkedList();
        LinkedList linkedList4;
        // swap in an empty list so new entries keep collecting while this batch is built
        synchronized (LogBuffer.pendingLock) {
            linkedList4 = LogBuffer.pendingLogs;
            LogBuffer.pendingLogs = linkedList3;
        }
        StringBuilder sb2 = new StringBuilder();
        int ordinal = this.minimumLevel.ordinal();
        Iterator it = linkedList4.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            Object next = it.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            LogEntry logEntry = (LogEntry) next;
            // With DEBUG (ordinal 1) only VERBOSE is dropped. Dropped entries are not put back.
            if (logEntry.level.ordinal() >= ordinal) {
                sb2.append(logEntry.toString());
                sb2.append("\n");
            }
        }
        String sb3 = sb2.toString();
        Intrinsics.checkNotNullExpressionValue(sb3, "toString(...)");
        // trim trailing whitespace
        int lastIndex = sb3.length() - 1;
        if (lastIndex >= 0) {
            while (true) {
                if (!CharsKt.isWhitespace(sb3.charAt(lastIndex))) {
                    sb3 = sb3.subSequence(0, lastIndex + 1).toString();
                    break;
                }
                lastIndex--;
                if (lastIndex < 0) {
                    sb3 = "";
                    break;
                }
            }
        } else {
            sb3 = "";
        }
        // Tests the untrimmed builder, so the header is added whenever any entry passed the
        // filter.
        if (sb2.length() > 0) {
            sb3 = Result.concat("BEGIN CLIENT LOG (1.1.0.0)\n", sb3, "\nEND CLIENT LOG\n");
        }
        String sb4 = sb.append(sb3).append(consumeLogs(largestCount.intValue())).toString();
        Intrinsics.checkNotNullExpressionValue(sb4, "toString(...)");
        // Empty batches are not queued.
        if (sb4.length() > 0) {
            this.pendingBatches.add(sb4);
        }
        if (this.pendingBatches.isEmpty()) {
            return;
        }
        // Keeps the newest 100. With 105 queued, the first 5 are dropped.
        if (this.pendingBatches.size() > 100) {
            Vector vector = this.pendingBatches;
            vector.subList(0, vector.size() - 100).clear();
        }
        while (true) {
            // Stops when every queued batch has been sent.
            if (this.pendingBatches.isEmpty()) {
                return;
            }
            LinkedList linkedList5 = LogBuffer.pendingLogs;
            Logger.info("LogUploader", "Uploading log of size " + ((String) this.pendingBatches.get(0)).length() + " bytes");
            RequestBuilder networkState2 = ApiResult.networkState;
            Intrinsics.checkNotNull(networkState2);
            String str = this.uploadUrl;
            Intrinsics.checkNotNull(str);
            Object obj = this.pendingBatches.get(0);
            Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
            // Blocking call. SuccessMessage removes the head batch, IoErrorDetail and
            // FailureWithResponse keep it, and any other type throws.
            ApiResult uploadLog = networkState2.sendLog(str, (String) obj);
            if (uploadLog instanceof IoErrorDetail) {
                Logger.error("LogUploader", "Log upload failed: " + ((IoErrorDetail) uploadLog).exception);
                // keep the batch for the next upload attempt
                return;
            } else {
                if (uploadLog instanceof FailureWithResponse) {
                    Logger.error("LogUploader", "Log upload failed: " + ((FailureWithResponse) uploadLog).error);
                    // keep the batch for the next upload attempt
                    return;
                } else {
                    if (!(uploadLog instanceof SuccessMessage)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    Logger.info("LogUploader", "Log uploaded");
                    String removed = (String) this.pendingBatches.remove(0);
                }
            }
        }
    }

    public final String consumeLogs(int i) {
        // Guards the timing counters across callers.
        synchronized (this) {
            long count = consumeCount;
            // After more than 10 runs, skips when the average exceeds 1000 * maxPending ms. Twelve
            // runs totalling 84000 ms average 7000, which is over 6000, so logcat is skipped. A
            // skip returns before the counters update, so it repeats on every later call.
            if (count > 10) {
                long averageMillis = totalConsumeTimeMillis / count;
                if (averageMillis > 1000 * maxPending) {
                    LinkedList linkedList = LogBuffer.pendingLogs;
                    String message = "Logcat is taking too long to consume and will be skipped: " + averageMillis;
                    Intrinsics.checkNotNullParameter(message, "message");
                    Logger.log(LogLevel.WARN, "LogUploader", message);
                    Log.w("LogUploader", message);
                    return "";
                }
            }
            long currentTimeMillis = System.currentTimeMillis();
            LogRingBuffer.fill(this.logQueue, i);
            StringBuilder sb = new StringBuilder();
            Iterator it = this.logQueue.takeLines().iterator();
            Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
            while (it.hasNext()) {
                sb.append(((String) it.next()).toString());
                sb.append("\n");
            }
            // Timing covers both the fill and the joining of lines.
            this.totalConsumeTimeMillis = (System.currentTimeMillis() - currentTimeMillis) + this.totalConsumeTimeMillis;
            this.consumeCount++;
            String sb2 = sb.toString();
            Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
            return sb2;
        }
    }

    @Override
    public final void finalize() throws InterruptedException {
        // Set the flag before releasing so the woken thread sees the stop. join blocks until that
        // thread ends, then one last upload runs.
        this.uploadStopped.set(true);
        this.wakeSignal.release();
        this.uploadThread.join();
        uploadLogs();
    }
}
