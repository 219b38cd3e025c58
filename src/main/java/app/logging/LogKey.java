package app.logging;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Ordered by timestamp, then by sequence. Two keys at 12:00:00.000 with sequence 1 and 2 sort 1
 * first.
 */
public final class LogKey implements Comparable {

    public final LocalDateTime timestamp;

    public final int sequence;

    public LogKey(LocalDateTime timestamp, int sequence) {
        this.timestamp = timestamp;
        this.sequence = sequence;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LogKey)) {
            return false;
        }
        LogKey logKey = (LogKey) obj;
        if (!Intrinsics.areEqual(this.timestamp, logKey.timestamp)) {
            return false;
        }
        return this.sequence == logKey.sequence;
    }

    public final int hashCode() {
        // Throws NullPointerException on a null timestamp.
        return Integer.hashCode(this.sequence) + (this.timestamp.hashCode() * 31);
    }

    public final String toString() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // Sequence prints in hex, so 255 shows as "ff".
        return this.timestamp.format(formatter) + " " + Integer.toHexString(this.sequence);
    }

    @Override
    public final int compareTo(Object obj) {
        // A non-LogKey argument throws ClassCastException before the null check.
        LogKey logKey = (LogKey) obj;
        Intrinsics.checkNotNullParameter(logKey, "other");
        return !Intrinsics.areEqual(this.timestamp, logKey.timestamp) ? this.timestamp.compareTo(logKey.timestamp) : Intrinsics.compare(this.sequence, logKey.sequence);
    }
}
