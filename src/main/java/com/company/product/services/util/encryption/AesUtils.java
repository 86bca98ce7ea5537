/*
 * Builds AES/CBC/PKCS5Padding ciphers for encryption and decryption in two schemes. In the first,
 * random key bytes serve as both key and IV and are handed back with the encrypting cipher, so the
 * caller keeps them for getCipherDecrypt. In the second, a password is stretched with PBKDF2 over
 * a salt into a 256-bit key and a random IV is drawn. EncryptionParameters carries that cipher,
 * salt and IV, and decrypting needs the same password, salt and IV.
 */
package com.company.product.services.util.encryption;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;

public class AesUtils {

    /**
     * Returns the initialised cipher together with the raw key bytes, which are the only input
     * getCipherDecrypt takes, so they must be kept to decrypt the output.
     */
    public static Pair<Cipher, byte[]> getCipherEncrypt()
            throws
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            InvalidKeyException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // Make random password
        byte[] key = generatePassword();
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        // The IV is built from the same 16 bytes as the key, which matches the 16-byte AES block.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(key);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

        return new ImmutablePair<>(cipher, key);
    }

    /**
     * Only the random bytes of the generated key are used: a 128-bit key encodes to 16 bytes, the
     * size that both an AES-128 key and the IV above need.
     */
    public static byte[] generatePassword() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("Blowfish");
        keyGenerator.init(128);
        Key blowfishKey = keyGenerator.generateKey();
        return blowfishKey.getEncoded();
    }

    /**
     * Mirrors getCipherEncrypt, so the array passed in must be the one returned there. Only a
     * 16-byte array passes init, because the same array must also be a valid 16-byte IV.
     */
    public static Cipher getCipherDecrypt(byte[] key)
            throws
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            InvalidKeyException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(key);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        return cipher;
    }

    ///////////////
    // With Salt //
    ///////////////

    private static byte[] getSalt() throws NoSuchAlgorithmException {
        //Always use a SecureRandom generator
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");

        //Create array for salt
        byte[] salt = new byte[16];

        //Get a random salt
        sr.nextBytes(salt);

        //return salt
        return salt;
    }

    public static Cipher getCipherDecryptWithSalt(String password, byte[] salt, byte[] iv)
            throws
            InvalidKeySpecException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException {

        // Only the derived key is used from the pair; its salt half is simply the salt passed in.
        Pair<byte[], byte[]> keys = createStrongHashFromPassword(password, salt);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        SecretKeySpec secretKeySpec = new SecretKeySpec(keys.getOne(), "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        return cipher;
    }

    /**
     * A fresh salt and IV are drawn on every call, so both must be stored alongside the ciphertext
     * for getCipherDecryptWithSalt.
     */
    public static EncryptionParameters getCipherEncryptWithSalt(String password)
            throws
            InvalidKeySpecException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        Pair<byte[], byte[]> keys = createStrongHashFromPassword(password, null);  // random salt
        // The 16-byte salt generator doubles as the IV source, which matches the AES block size.
        byte[] iv = getSalt();
        SecretKeySpec secretKeySpec = new SecretKeySpec(keys.getOne(), "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

        return new EncryptionParameters(cipher, keys.getTwo(), iv);
    }

    /**
     * Any failure, including a null password, is caught and returned as null, so callers must
     * check for null. A null salt or IV is replaced with fresh random bytes, while passing stored
     * ones reproduces the key and cipher setup of an earlier call.
     */
    public static EncryptionParameters encryptPassword(String password, @N byte[] salt, @N byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException {
        try {
            if (iv == null) {
                iv = getSalt();
            }

            Pair<byte[], byte[]> keys = createStrongHashFromPassword(password, salt);

            SecretKeySpec secretKeySpec = new SecretKeySpec(keys.getOne(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

            return new EncryptionParameters(cipher, keys.getTwo(), iv);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the derived key first and the salt actually used second. When no salt was passed,
     * the second element is the generated salt, so callers must keep it.
     */
    private static Pair<byte[], byte[]> createStrongHashFromPassword(String password, @N byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The iteration count and key length both feed PBKDF2, so changing either derives a
        // different key from the same password and salt, and existing ciphertext would no longer
        // decrypt.
        int iterations = 50000;

        // A null password throws NullPointerException here.
        char[] chars = password.toCharArray();

        // create salt (random) if not passed
        if (salt == null) {
            salt = getSalt();
        }

        // A key length of 256 bits yields a 32-byte key, which selects AES-256 in the
        // SecretKeySpec.
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, 256);

        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");

        byte[] hash = skf.generateSecret(spec).getEncoded();

        return new ImmutablePair<>(hash, salt);
    }

    /**
     * Holds the result of an encrypting setup; the arrays are stored as given, without copies.
     */
    public static class EncryptionParameters {
        @Getter private Cipher cipher;
        @Getter private byte[] salt;
        @Getter private byte[] iv;

        public EncryptionParameters(Cipher cipher, byte[] salt, byte[] iv) {
            this.cipher = cipher;
            this.salt = salt;
            this.iv = iv;
        }
    }
}
