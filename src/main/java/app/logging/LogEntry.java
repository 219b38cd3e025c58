package app.logging;

import helpers.Result;

import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

public final class LogEntry {
    public final LogLevel level;
    public final String tag;
    public final Date date;
    public final String message;

    public LogEntry(LogLevel level, String tag, Date date, String message) {
        // Only message is checked here. A null level or date throws later in hashCode.
        Intrinsics.checkNotNullParameter(message, "message");
        this.level = level;
        this.tag = tag;
        this.date = date;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LogEntry)) {
            return false;
        }
        LogEntry logEntry = (LogEntry) obj;
        if (this.level != logEntry.level || !Intrinsics.areEqual(this.tag, logEntry.tag) || !Intrinsics.areEqual(this.date, logEntry.date) || !Intrinsics.areEqual(this.message, logEntry.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines level, tag, date and message, the same fields equals compares.
        int hashCode = this.level.hashCode() * 31;
        int tagHash = Result.addHash(this.tag, hashCode, 31);
        int dateHash = (this.date.hashCode() + tagHash) * 31;
        return this.message.hashCode() + dateHash;
    }

    @Override
    public final String toString() {
        // This line is the uploaded text for each entry.
        return this.date + " " + this.level + " " + this.tag + ": " + this.message;
    }
}
