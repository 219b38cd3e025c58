package mediaprojection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import app.logging.LogKey;
import app.util.Logger;

/**
 * The device log as read from the logcat command ("-v year" lines), keyed by time and by the
 * line's place among lines of the same millisecond. Each fill reads only lines newer than
 * highestLogDateRead; takeLines hands the kept lines on once, oldest first.
 */
public final class LogRingBuffer {
    public static final DateTimeFormatter LINE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /** How long one logcat run may take before it is stopped. */
    public final int timeoutSeconds;
    public TreeMap<LogKey, String> entries = new TreeMap<>();
    public LocalDateTime highestLogDateRead;
    public LocalDateTime highestLogDateConsumed;

    public LogRingBuffer(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Runs logcat once. With nothing read before, only its last count lines are asked for; after
     * that, the lines since highestLogDateRead.
     */
    public static void fill(LogRingBuffer buffer, int count) {
        List<String> command = new ArrayList<>(Arrays.asList("logcat", "-d", "-v", "year"));
        if (buffer.highestLogDateRead == null) {
            command.addAll(Arrays.asList("-t", String.valueOf(count)));
        } else {
            command.addAll(Arrays.asList("-T", buffer.highestLogDateRead.format(LINE_DATE)));
        }
        List<String> lines;
        File output = null;
        try {
            output = File.createTempFile("logcat", ".txt");
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
            if (!process.waitFor(buffer.timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroy();
            }
            lines = Files.readAllLines(output.toPath(), StandardCharsets.UTF_8);
        } catch (IOException | InterruptedException e) {
            Logger.warn("LogRingBuffer", "logcat could not be read: " + e);
            return;
        } finally {
            if (output != null) {
                output.delete();
            }
        }
        buffer.add(lines);
    }

    private synchronized void add(List<String> lines) {
        LocalDateTime previous = null;
        int sequence = 0;
        for (String line : lines) {
            LocalDateTime time;
            try {
                time = LocalDateTime.parse(line.substring(0, Math.min(23, line.length())), LINE_DATE);
            } catch (DateTimeParseException e) {
                continue; // not a log line, such as "--------- beginning of main"
            }
            if (highestLogDateRead != null && !time.isAfter(highestLogDateRead)) {
                continue;
            }
            sequence = time.equals(previous) ? sequence + 1 : 0;
            previous = time;
            entries.put(new LogKey(time, sequence), line);
        }
        if (previous != null) {
            highestLogDateRead = previous;
        }
    }

    /** Removes and returns the kept lines, oldest first, and advances highestLogDateConsumed. */
    public synchronized List<String> takeLines() {
        List<LogKey> keys = new ArrayList<>(entries.keySet());
        keys.sort(null);
        List<String> lines = new ArrayList<>();
        for (LogKey key : keys) {
            lines.add(entries.remove(key));
            highestLogDateConsumed = key.timestamp;
        }
        return lines;
    }
}
