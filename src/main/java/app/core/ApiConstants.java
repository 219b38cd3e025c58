package app.core;

public final class ApiConstants {

    public static final long oneHourMs = 3_600_000L;

    private ApiConstants() {
    }
}
