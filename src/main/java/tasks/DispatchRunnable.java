package tasks;

import java.util.concurrent.TimeUnit;

import app.logging.LogUploader;

/**
 * A job for a thread. Code 6 runs the given Runnable. Code 8 is the upload loop of a LogUploader:
 * until uploadStopped is set, it uploads, then waits for wakeSignal or UPLOAD_PERIOD_MS.
 */
public final class DispatchRunnable implements Runnable {
    public static final long UPLOAD_PERIOD_MS = 60_000L;

    public final int code;
    public final Object target;

    public DispatchRunnable(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void run() {
        switch (code) {
            case 6:
                ((Runnable) target).run();
                break;
            case 8:
                LogUploader uploader = (LogUploader) target;
                try {
                    while (!uploader.uploadStopped.get()) {
                        uploader.uploadLogs();
                        uploader.wakeSignal.tryAcquire(UPLOAD_PERIOD_MS, TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
        }
    }
}
