package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sybetra.androidmonitor.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import app.core.BackgroundJob;
import app.core.SecretStore;
import app.net.ApiResult;
import app.util.Logger;
import mediaprojection.LogRingBuffer;
import network.ServerUrls;
import server.StubServer;

/** Log upload against the server stand-in and the logcat stand-in (stubs/device.log). */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    private MainActivity activity;
    private StubServer server;
    private Path uploads;
    private String logUrl;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        uploads = Files.createTempFile("uploads", ".txt");
        server = new StubServer(0, "YOUR_CLIENT_API_KEY", uploads);
        ApiResult.getNetworkState().getState().set(new ServerUrls("http://127.0.0.1:" + server.port()));
        logUrl = ApiResult.getNetworkState().getState().get().getUrlLog();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void uploadThreadSendsAppEntriesThenDeviceLog() throws Exception {
        LogUploader uploader = MainActivity.getUploader();
        uploader.uploadUrl = logUrl;
        Logger.log(LogLevel.VERBOSE, "Test", "left out");
        Logger.info("Test", "sent");
        uploader.wakeSignal.release();
        String sent = "";
        for (int i = 0; i < 100 && !(sent.contains("default network changed") && sent.contains("Test: sent")); i++) {
            Thread.sleep(100);
            sent = Files.readString(uploads);
        }
        assertTrue(sent, sent.startsWith("BEGIN CLIENT LOG (1.1.0.0)\n"));
        assertTrue(sent.contains(" INFO Test: sent\n") && !sent.contains("left out"));
        assertTrue(sent.contains("END CLIENT LOG\n2026-12-15 09:00:00.000  1000  1000 I ActivityManager"));
    }

    @Test
    public void failedBatchStaysQueuedOfflineDefersAndAtMost100AreKept() throws Exception {
        LogUploader uploader = new LogUploader();
        uploader.uploadUrl = logUrl.replace("/log", "/missing");
        Logger.info("Test", "first");
        uploader.uploadLogs();
        String first = (String) uploader.pendingBatches.get(0);
        server.stop();
        uploader.uploadUrl = logUrl;
        uploader.uploadLogs();
        assertEquals("kept after an I/O failure", first, uploader.pendingBatches.get(0));

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Logger.info("Test", "while offline");
        uploader.uploadLogs();
        assertTrue(LogBuffer.pendingLogs.toString().contains("while offline"));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        for (int i = 0; i < 105; i++) {
            uploader.pendingBatches.add("old " + i);
        }
        server = new StubServer(server.port(), "YOUR_CLIENT_API_KEY", uploads);
        uploader.uploadUrl = logUrl.replace("/log", "/missing");
        uploader.uploadLogs();
        assertEquals(100, uploader.pendingBatches.size());
        uploader.uploadUrl = logUrl;
        uploader.uploadLogs();
        assertTrue(uploader.pendingBatches.isEmpty());
        String sent = Files.readString(uploads);
        assertFalse(sent.contains(first));
        assertTrue(sent.contains("while offline") && sent.contains("old 104"));
    }

    @Test
    public void logStateIsSavedAndRestored() {
        LogUploader saved = new LogUploader();
        LogRingBuffer.fill(saved.logQueue, 5);
        LogRingBuffer.fill(saved.logQueue, 5);
        assertEquals("a line is read once", 3, saved.logQueue.entries.size());
        saved.logQueue.highestLogDateConsumed = LocalDateTime.parse("2026-12-15T08:00");
        new BackgroundJob(2, saved).run();
        LogUploader restored = new LogUploader();
        assertEquals(saved.logQueue.entries, restored.logQueue.entries);
        assertEquals(LocalDateTime.parse("2026-12-15T09:00:01.250"), restored.logQueue.highestLogDateRead);
        assertEquals(saved.logQueue.highestLogDateConsumed, restored.logQueue.highestLogDateConsumed);

        List<String> lines = restored.logQueue.takeLines();
        assertTrue(lines.get(0).contains("Start proc") && lines.get(2).endsWith("default network changed"));
        assertTrue(restored.logQueue.takeLines().isEmpty());
    }

    @Test
    public void restoreDropsConsumedAndMalformedEntries() {
        SecretStore.getInstance().saveEncrypted("JSON_LOGCAT", "{\"logMap\":{\"2026-12-15 09:00:00.000 0\":\"consumed\","
                + "\"garbage\":\"x\",\"2026-12-15 10:00:00.000 ff\":\"kept\"},\"highestLogDateConsumed\":\"2026-12-15T09:30\"}");
        LogUploader restored = new LogUploader();
        LogKey kept = new LogKey(LocalDateTime.parse("2026-12-15T10:00"), 255);
        assertEquals(Arrays.asList(kept), Arrays.asList(restored.logQueue.entries.keySet().toArray()));
        assertTrue(kept.compareTo(new LogKey(kept.timestamp, 256)) < 0 && kept.compareTo(new LogKey(kept.timestamp.minusNanos(1), 300)) > 0);

        SecretStore.getInstance().saveEncrypted("JSON_LOGCAT", "{\"logMap\":\"x\",\"highestLogDateRead\":\"2026-12-15T10:00\"}");
        assertNull(new LogUploader().logQueue.highestLogDateRead);
    }
}
