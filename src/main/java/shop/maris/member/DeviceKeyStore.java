/*
 * Encrypts and decrypts base64 data with AES-256-GCM under one AndroidKeyStore key, which is
 * created on first use under a fixed alias. wrap and unwrap both call secretKey(), so whichever
 * runs first creates the key, and every later call loads that same key. The caller supplies the IV
 * in both directions and must pass the same IV to unwrap that it passed to wrap.
 */
package shop.maris.member;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals blobs with AES-256-GCM under a key generated inside the
 * AndroidKeyStore, so the raw key material can be used but never exported.
 * The caller supplies the IV.
 */
final class DeviceKeyStore {

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "shop.maris.member.devicekey";
    private static final int GCM_TAG_BITS = 128;

    /** AES-GCM wrap of base64 plaintext; returns base64 (ct ‖ tag), both base64. */
    String wrap(String dataB64, String ivB64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is appended to the ciphertext, so the output is 16 bytes longer than the
        // input; for example, 32 plaintext bytes give a 48-byte blob.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(GCM_TAG_BITS, decode(ivB64)));
        byte[] ct = cipher.doFinal(decode(dataB64));
        return Base64.encodeToString(ct, Base64.NO_WRAP);
    }

    /** Reverse of {@link #wrap}. Throws on a tag mismatch. */
    String unwrap(String blobB64, String ivB64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(GCM_TAG_BITS, decode(ivB64)));
        // doFinal checks the tag first, so a changed blob, a different IV or a different key makes
        // it throw before any plaintext is returned.
        byte[] pt = cipher.doFinal(decode(blobB64));
        return Base64.encodeToString(pt, Base64.NO_WRAP); // base64 plaintext, like wrap's input
    }

    /** Opaque id of this device's Keystore key (informational). */
    String deviceKeyId() { return "android-keystore-" + KEY_ALIAS; }

    private SecretKey secretKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // An AndroidKeyStore must be loaded, with a null parameter, before it can be queried.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            return (SecretKey) ks.getKey(KEY_ALIAS, null);
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // Randomized encryption is turned off because both methods pass their own IV through
        // GCMParameterSpec, and the Keystore would otherwise refuse a caller-supplied IV when
        // encrypting.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(false)
                .build();
        kg.init(spec);
        return kg.generateKey();
    }

    private static byte[] decode(String b64) {
        return Base64.decode(b64, Base64.NO_WRAP);
    }
}
