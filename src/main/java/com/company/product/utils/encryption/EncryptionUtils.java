/*
 * Encrypts and decrypts byte arrays with a key derived from a password and a salt. Both directions
 * go through run, which builds the key factory, key and cipher from the BouncyCastle provider on
 * every call. Any failure is wrapped in EncryptionException.
 */
package com.company.product.utils.encryption;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Password-based encryption under the BouncyCastle provider; the algorithm is a PBE name it knows, such as
 * "PBEWithSHA256And256BitAES-CBC-BC".
 */
public class EncryptionUtils {
    private static final int ITERATION_COUNT = 1000;

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static byte[] encrypt(byte[] data, String salt, String algorithm, String password) throws EncryptionException {
        return run(Cipher.ENCRYPT_MODE, data, salt, algorithm, password);
    }

    public static byte[] decrypt(byte[] data, String salt, String algorithm, String password) throws EncryptionException {
        return run(Cipher.DECRYPT_MODE, data, salt, algorithm, password);
    }

    private static byte[] run(int mode, byte[] data, String salt, String algorithm, String password) throws EncryptionException {
        try {
            // Decryption succeeds only with the same salt string, algorithm and password used to
            // encrypt, because all of them feed the derivation together with ITERATION_COUNT.
            byte[] saltBytes = salt.getBytes(StandardCharsets.UTF_8);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
            // Only the password goes into the key spec; the salt and iteration count arrive
            // through the PBEParameterSpec passed to init.
            SecretKey key = factory.generateSecret(new PBEKeySpec(password.toCharArray()));
            Cipher cipher = Cipher.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(mode, key, new PBEParameterSpec(saltBytes, ITERATION_COUNT));
            // The whole input, padding included, is processed in a single call, so the full
            // plaintext or ciphertext must fit in memory.
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }
}
