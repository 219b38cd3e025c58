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
        String savedState = SecretStore.readEncrypted(secretStore, "JSON_LOGCAT");
        if (savedState != null) {
            Map json = JsonUtils.parseObject(savedState);
            Object logMap = json.get("logMap");
            Object storedReadDate = json.get("highestLogDateRead");
            Object storedConsumedDate = json.get("highestLogDateConsumed");
            if (!(logMap instanceof Map)) {
                Log.e("LogCat", "Error parsing logcat data: " + logMap);
            } else if (storedReadDate != null && !(storedReadDate instanceof String)) {
                Log.e("LogCat", "Error parsing highestLogDateRead: " + storedReadDate);
            } else if (storedConsumedDate == null || (storedConsumedDate instanceof String)) {
                if (storedReadDate != null) {
                    try {
                        LocalDateTime restoredReadDate = LocalDateTime.parse((CharSequence) storedReadDate);
                        LocalDateTime currentReadDate = this.logQueue.highestLogDateRead;
                        // Keeps the later of the current and the stored read date.
                        if (currentReadDate == null || ((currentReadDate != null && restoredReadDate.isAfter(currentReadDate)))) {
                            this.logQueue.highestLogDateRead = restoredReadDate;
                        }
                    } catch (Exception e) {
                        Log.e("LogCat", "Error parsing highestLogDateRead: " + e);
                    }
                }
                if (storedConsumedDate != null) {
                    try {
                        this.logQueue.highestLogDateConsumed = LocalDateTime.parse((CharSequence) storedConsumedDate);
                    } catch (Exception e2) {
                        Log.e("LogCat", "Error parsing highestLogDateRead: " + e2);
                    }
                }
                Iterator it = ((Map) logMap).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    try {
                        LogKey logKey = LogKeyParser.parse(String.valueOf(entry.getKey()));
                        LocalDateTime entryDate = logKey.timestamp;
                        String line = String.valueOf(entry.getValue());
                        LocalDateTime consumedDate = this.logQueue.highestLogDateConsumed;
                        // entries older than what was already consumed are dropped
                        if (consumedDate != null && entryDate.isBefore(consumedDate)) {
                            continue;
                        }
                        LocalDateTime readDate = this.logQueue.highestLogDateRead;
                        if (readDate == null || entryDate.isAfter(readDate)) {
                            this.logQueue.highestLogDateRead = entryDate;
                        }
                        this.logQueue.entries.put(logKey, line);
                    } catch (Exception e3) {
                        // A bad entry skips only itself.
                        Log.e("LogCat", "Error parsing logcat entry: " + e3);
                    }
                }
                TreeMap<LogKey, String> entries = this.logQueue.entries;
                if (!entries.isEmpty()) {
                    // The newest restored key becomes highestLogDateRead, replacing the stored
                    // value.
                    this.logQueue.highestLogDateRead = entries.firstKey().timestamp;
                }
            } else {
                Log.e("LogCat", "Error parsing highestLogDateConsumed: " + storedConsumedDate);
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
            Logger.info("LogUploader", "No network connection, deferring log upload");
            return;
        }
        // Never negative. With maxPending 6 this is 5.
        int lineCount = Integer.max(0, this.maxPending - 1);
        StringBuilder batchBuilder = new StringBuilder();
        LinkedList entries;
        // swap in an empty list so new entries keep collecting while this batch is built
        synchronized (LogBuffer.pendingLock) {
            entries = LogBuffer.pendingLogs;
            LogBuffer.pendingLogs = new LinkedList();
        }
        StringBuilder entryLines = new StringBuilder();
        int ordinal = this.minimumLevel.ordinal();
        Iterator it = entries.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            Object next = it.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            LogEntry logEntry = (LogEntry) next;
            // With DEBUG (ordinal 1) only VERBOSE is dropped. Dropped entries are not put back.
            if (logEntry.level.ordinal() >= ordinal) {
                entryLines.append(logEntry.toString());
                entryLines.append("\n");
            }
        }
        String clientLog = entryLines.toString();
        Intrinsics.checkNotNullExpressionValue(clientLog, "toString(...)");
        // trim trailing whitespace
        int lastIndex = clientLog.length() - 1;
        if (lastIndex >= 0) {
            while (true) {
                if (!CharsKt.isWhitespace(clientLog.charAt(lastIndex))) {
                    clientLog = clientLog.subSequence(0, lastIndex + 1).toString();
                    break;
                }
                lastIndex--;
                if (lastIndex < 0) {
                    clientLog = "";
                    break;
                }
            }
        } else {
            clientLog = "";
        }
        // Tests the untrimmed builder, so the header is added whenever any entry passed the
        // filter.
        if (entryLines.length() > 0) {
            clientLog = Result.concat("BEGIN CLIENT LOG (1.1.0.0)\n", clientLog, "\nEND CLIENT LOG\n");
        }
        String newBatch = batchBuilder.append(clientLog).append(consumeLogs(lineCount)).toString();
        Intrinsics.checkNotNullExpressionValue(newBatch, "toString(...)");
        // Empty batches are not queued.
        if (newBatch.length() > 0) {
            this.pendingBatches.add(newBatch);
        }
        if (this.pendingBatches.isEmpty()) {
            return;
        }
        // Keeps the newest 100. With 105 queued, the first 5 are dropped.
        if (this.pendingBatches.size() > 100) {
            this.pendingBatches.subList(0, this.pendingBatches.size() - 100).clear();
        }
        while (true) {
            // Stops when every queued batch has been sent.
            if (this.pendingBatches.isEmpty()) {
                return;
            }
            Logger.info("LogUploader", "Uploading log of size " + ((String) this.pendingBatches.get(0)).length() + " bytes");
            RequestBuilder currentNetworkState = ApiResult.networkState;
            Intrinsics.checkNotNull(currentNetworkState);
            String url = this.uploadUrl;
            Intrinsics.checkNotNull(url);
            Object headBatch = this.pendingBatches.get(0);
            Intrinsics.checkNotNullExpressionValue(headBatch, "get(...)");
            // Blocking call. SuccessMessage removes the head batch, IoErrorDetail and
            // FailureWithResponse keep it, and any other type throws.
            ApiResult result = currentNetworkState.sendLog(url, (String) headBatch);
            if (result instanceof IoErrorDetail) {
                Logger.error("LogUploader", "Log upload failed: " + ((IoErrorDetail) result).exception);
                // keep the batch for the next upload attempt
                return;
            } else {
                if (result instanceof FailureWithResponse) {
                    Logger.error("LogUploader", "Log upload failed: " + ((FailureWithResponse) result).error);
                    // keep the batch for the next upload attempt
                    return;
                } else {
                    if (!(result instanceof SuccessMessage)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    Logger.info("LogUploader", "Log uploaded");
                    this.pendingBatches.remove(0);
                }
            }
        }
    }

    public final String consumeLogs(int lineCount) {
        // Guards the timing counters across callers.
        synchronized (this) {
            long count = consumeCount;
            // After more than 10 runs, skips when the average exceeds 1000 * maxPending ms. Twelve
            // runs totalling 84000 ms average 7000, which is over 6000, so logcat is skipped. A
            // skip returns before the counters update, so it repeats on every later call.
            if (count > 10) {
                long averageMillis = totalConsumeTimeMillis / count;
                if (averageMillis > 1000 * maxPending) {
                    String message = "Logcat is taking too long to consume and will be skipped: " + averageMillis;
                    Intrinsics.checkNotNullParameter(message, "message");
                    Logger.log(LogLevel.WARN, "LogUploader", message);
                    Log.w("LogUploader", message);
                    return "";
                }
            }
            long startMillis = System.currentTimeMillis();
            LogRingBuffer.fill(this.logQueue, lineCount);
            StringBuilder lines = new StringBuilder();
            Iterator it = this.logQueue.takeLines().iterator();
            Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
            while (it.hasNext()) {
                lines.append((String) it.next());
                lines.append("\n");
            }
            // Timing covers both the fill and the joining of lines.
            this.totalConsumeTimeMillis = (System.currentTimeMillis() - startMillis) + this.totalConsumeTimeMillis;
            this.consumeCount++;
            String text = lines.toString();
            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
            return text;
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
