package app.crypto;

public enum CipherPadding {
    NONE("NoPadding"),
    PKCS7("PKCS7Padding"),
    RSA_PKCS1("PKCS1Padding"),
    RSA_OAEP("OAEPPadding");

    /**
     * Padding names as written in the last part of a javax.crypto transformation string.
     */
    public final String transformationName;

    CipherPadding(String transformationName) {
        this.transformationName = transformationName;
    }
}
