package app.core;

import org.json.JSONException;
import org.json.JSONObject;
import org.sybetra.androidmonitor.KeepAliveService;

import java.util.Map;

import app.logging.LogUploader;
import mediaprojection.LogRingBuffer;

/**
 * A job handed to a worker or a hook. Code 0 runs the keep-alive check of a KeepAliveService;
 * code 2 saves the logcat state of a LogUploader under JSON_LOGCAT in SecretStore, for the
 * LogUploader constructor to restore.
 */
public final class BackgroundJob implements Runnable {
    public final int code;
    public final Object target;

    public BackgroundJob(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
                ((KeepAliveService) target).alertIfNotRunning();
                break;
            case 2:
                saveLogState(((LogUploader) target).logQueue);
                break;
        }
    }

    private static void saveLogState(LogRingBuffer buffer) {
        try {
            JSONObject logMap = new JSONObject();
            synchronized (buffer) {
                for (Map.Entry<?, String> entry : buffer.entries.entrySet()) {
                    logMap.put(entry.getKey().toString(), entry.getValue());
                }
            }
            JSONObject state = new JSONObject()
                    .put("logMap", logMap)
                    .put("highestLogDateRead", buffer.highestLogDateRead)
                    .put("highestLogDateConsumed", buffer.highestLogDateConsumed);
            SecretStore.instance.saveEncrypted("JSON_LOGCAT", state.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
