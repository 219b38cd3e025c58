package app.logging;

import java.util.LinkedList;

public abstract class LogBuffer {

    /**
     * Replaced with a new list when a batch is taken. Hold pendingLock to read or swap it.
     */
    public static LinkedList pendingLogs = new LinkedList();

    public static final Object pendingLock = new Object();
}
