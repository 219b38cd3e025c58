package parsing;

import java.time.LocalDateTime;

import app.logging.LogKey;
import mediaprojection.LogRingBuffer;

/** Reads back what LogKey.toString() writes: "yyyy-MM-dd HH:mm:ss.SSS" and the sequence in hex. */
public final class LogKeyParser {

    private LogKeyParser() {
    }

    public static LogKey parse(String text) {
        int space = text.lastIndexOf(' ');
        LocalDateTime timestamp = LocalDateTime.parse(text.substring(0, space), LogRingBuffer.LINE_DATE);
        return new LogKey(timestamp, Integer.parseUnsignedInt(text.substring(space + 1), 16));
    }
}
