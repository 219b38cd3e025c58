package helpers;

/**
 * Small pieces of hashing and string building shared by the logging classes.
 */
public final class Result {

    private Result() {
    }

    /** Adds the hash of value (0 for null) to hash, then multiplies by factor. */
    public static int addHash(Object value, int hash, int factor) {
        return (hash + (value == null ? 0 : value.hashCode())) * factor;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
