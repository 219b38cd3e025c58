package app.util;

import android.util.Log;

import java.util.Date;

import app.logging.LogBuffer;
import app.logging.LogEntry;
import app.logging.LogLevel;

/**
 * The app's own log: each entry goes to LogBuffer.pendingLogs, from where LogUploader uploads it.
 * log(level, ...) only records; debug, info, warn and error also write to android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(LogLevel level, String tag, String message) {
        LogEntry entry = new LogEntry(level, tag, new Date(), message);
        synchronized (LogBuffer.pendingLock) {
            LogBuffer.pendingLogs.add(entry);
        }
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void debug(String tag, String message) {
        log(LogLevel.DEBUG, tag, message);
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        log(LogLevel.INFO, tag, message);
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        log(LogLevel.WARN, tag, message);
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        log(LogLevel.ERROR, tag, message);
        Log.e(tag, message);
    }
}
