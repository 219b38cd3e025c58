package app.crypto;

/**
 * Labels are the standard mode names used in cipher transformation strings.
 */
public enum BlockCipherMode {
    ECB("ECB"),
    CBC("CBC"),
    CTR("CTR"),
    GCM("GCM");

    public final String label;

    BlockCipherMode(String label) {
        this.label = label;
    }
}
