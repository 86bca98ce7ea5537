/*
 * Round-trip tests for the encryption helpers. AesUtils is used once with a random key and once
 * with a key derived from a password, salt and IV. RsaUtils is used with a public and a private
 * PEM key read from the class path. Each test checks that ciphertext differs from the plaintext
 * and that decryption restores it exactly.
 */
package com.company.product.services.util.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.company.product.dto.Pair;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class EncryptionHelpersTest {
    /**
     * The 31 UTF-8 bytes are longer than one 16-byte AES block, so the ciphertext spans two
     * blocks.
     */
    private static final byte[] TEXT = "a secret of more than one block".getBytes(StandardCharsets.UTF_8);

    @Test
    void aesWithARandomKeyDecryptsWithThatKey() throws Exception {
        // The pair holds the encrypting cipher and, second, the bytes that getCipherDecrypt takes
        // to rebuild a decrypting cipher.
        Pair<Cipher, byte[]> encrypt = AesUtils.getCipherEncrypt();
        byte[] encrypted = encrypt.getOne().doFinal(TEXT);

        assertFalse(Arrays.equals(TEXT, encrypted));
        assertArrayEquals(TEXT, AesUtils.getCipherDecrypt(encrypt.getTwo()).doFinal(encrypted));
    }

    @Test
    void aesWithAPasswordDecryptsWithThePasswordSaltAndIvOnly() throws Exception {
        AesUtils.EncryptionParameters parameters = AesUtils.getCipherEncryptWithSalt("pa55word");
        byte[] encrypted = parameters.getCipher().doFinal(TEXT);

        assertArrayEquals(TEXT, AesUtils.getCipherDecryptWithSalt("pa55word", parameters.getSalt(), parameters.getIv()).doFinal(encrypted));
        byte[] withWrongPassword;
        // A wrong password usually fails the padding check with BadPaddingException. It is mapped
        // to null so the assertion holds whether decryption throws or yields other bytes.
        try {
            withWrongPassword = AesUtils.getCipherDecryptWithSalt("wrong", parameters.getSalt(), parameters.getIv()).doFinal(encrypted);
        } catch (BadPaddingException e) {
            withWrongPassword = null;
        }
        assertFalse(Arrays.equals(TEXT, withWrongPassword));

        // Given the same password, salt and IV, encryptPassword must reproduce the first
        // ciphertext byte for byte.
        AesUtils.EncryptionParameters again = AesUtils.encryptPassword("pa55word", parameters.getSalt(), parameters.getIv());
        assertArrayEquals(encrypted, again.getCipher().doFinal(TEXT));
    }

    @Test
    void rsaWithPemKeysFromTheClassPath() throws Exception {
        // The public key encrypts and the private key decrypts; both are resource names resolved
        // from the class path.
        byte[] encrypted = RsaUtils.encrypt(TEXT, "rsa/public.pem");

        assertFalse(Arrays.equals(TEXT, encrypted));
        assertArrayEquals(TEXT, RsaUtils.decrypt(encrypted, "rsa/private.pem"));
    }
}
