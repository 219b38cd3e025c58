package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.BlockCipherMode;
import app.crypto.CipherPadding;

/**
 * Values kept in private SharedPreferences, each one encrypted with AES/GCM under a key that is
 * generated on first use and kept in the same file. Stored as Base64 of IV followed by ciphertext.
 */
public final class SecretStore {

    public static SecretStore instance;

    private static final String PREFERENCES = "secret_store";
    private static final String KEY_NAME = "AES_KEY";
    private static final String TRANSFORMATION =
            "AES/" + BlockCipherMode.GCM.label + "/" + CipherPadding.NONE.transformationName;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SharedPreferences preferences;
    private final SecretKey key;

    public SecretStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String storedKey = preferences.getString(KEY_NAME, null);
        if (storedKey == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                this.key = generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            preferences.edit().putString(KEY_NAME, Base64.getEncoder().encodeToString(key.getEncoded())).commit();
        } else {
            this.key = new SecretKeySpec(Base64.getDecoder().decode(storedKey), "AES");
        }
    }

    public static SecretStore getInstance() {
        return instance;
    }

    public static String readEncrypted(SecretStore store, String name) {
        return store.readEncrypted(name);
    }

    /** The decrypted value saved under name, or null if there is none. */
    public String readEncrypted(String name) {
        String stored = preferences.getString(name, null);
        if (stored == null) {
            return null;
        }
        byte[] data = Base64.getDecoder().decode(stored);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void saveEncrypted(String name, String value) {
        byte[] iv = new byte[IV_BYTES];
        new SecureRandom().nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[IV_BYTES + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_BYTES);
            System.arraycopy(encrypted, 0, data, IV_BYTES, encrypted.length);
            preferences.edit().putString(name, Base64.getEncoder().encodeToString(data)).commit();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
