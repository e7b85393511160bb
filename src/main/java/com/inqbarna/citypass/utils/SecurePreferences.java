package com.inqbarna.citypass.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences file whose values, and keys when asked, are stored AES encrypted with a key
 * derived from the given secret (SHA-256 of it). Each stored text is Base64 of IV + cipher text.
 * Values get a random IV; keys get an IV computed from the key itself, so the same key always
 * encrypts the same way and can be looked up.
 */
public class SecurePreferences {

    private static final String TAG = "SecurePreferences";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final boolean encryptKeys;
    private final SecretKeySpec encryptionKey;
    /**
     * Used only to compute the IV of encrypted keys.
     */
    private final SecretKeySpec ivKey;

    public SecurePreferences(Context context, String prefsName, String secretKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = sha256.digest(secretKey.getBytes(UTF8));
            encryptionKey = new SecretKeySpec(keyBytes, "AES");
            ivKey = new SecretKeySpec(sha256.digest(keyBytes), "HmacSHA256");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    public void put(String key, String value) {
        preferences.edit().putString(toStoredKey(key), encrypt(value, false)).apply();
    }

    /**
     * Returns null when the key is missing or its value cannot be decrypted with this secret.
     */
    public String getString(String key) {
        String stored = preferences.getString(toStoredKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.w(TAG, "Could not decrypt the value of " + key, e);
            return null;
        }
    }

    public boolean containsKey(String key) {
        return preferences.contains(toStoredKey(key));
    }

    private String toStoredKey(String key) {
        return encryptKeys ? encrypt(key, true) : key;
    }

    private String encrypt(String text, boolean deterministic) {
        try {
            byte[] plain = text.getBytes(UTF8);
            byte[] iv;
            if (deterministic) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(ivKey);
                iv = Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
            } else {
                iv = new byte[IV_LENGTH];
                new SecureRandom().nextBytes(iv);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption not available", e);
        }
    }
}
