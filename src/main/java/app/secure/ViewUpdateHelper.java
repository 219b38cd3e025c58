package app.secure;

import android.os.Handler;
import android.os.HandlerThread;

/** Runs a job every period on a worker thread of its own, named as given. */
public final class ViewUpdateHelper {
    public final String name;
    public final Runnable job;

    public ViewUpdateHelper(String name, Runnable job) {
        this.name = name;
        this.job = job;
    }

    /** Starts the worker; the job first runs one period from now. */
    public void startWorker(long periodMs) {
        HandlerThread worker = new HandlerThread(name);
        worker.start();
        Handler handler = new Handler(worker.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                job.run();
                handler.postDelayed(this, periodMs);
            }
        }, periodMs);
    }
}
