package app.logging;

/**
 * Declare in rising severity. The uploader keeps entries whose ordinal is at least minimumLevel's
 * ordinal.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    ASSERT
}
