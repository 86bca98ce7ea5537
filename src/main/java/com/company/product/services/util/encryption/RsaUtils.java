/*
 * Encrypts and decrypts byte arrays with RSA and PKCS#1 v1.5 padding, reading the key from a PEM
 * file on the classpath. Each call reloads and parses its key, so no key is kept between calls.
 */
package com.company.product.services.util.encryption;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * RSA utils with BC provider.
 */
public class RsaUtils {

    static {
        // Registers the Bouncy Castle provider once, when the class is first loaded.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static byte[] encrypt(byte[] text, String publicKeyPath) throws Exception {
        // The path is resolved by the thread's context class loader. A missing resource yields
        // null, which fails when the reader is built.
        InputStream keyStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(publicKeyPath);
        PemReader pemRd = new PemReader(new InputStreamReader(keyStream));
        SubjectPublicKeyInfo publicKeyInfo;
        try (PEMParser parser = new PEMParser(pemRd)) {
            // The PEM must hold a public key block, because any other parsed object type fails
            // this cast. Closing the parser also closes the underlying stream.
            publicKeyInfo = (SubjectPublicKeyInfo) parser.readObject();
        }

        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();

        PublicKey publicKey = converter.getPublicKey(publicKeyInfo);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With this padding the input must be at most the modulus size minus 11 bytes, for example
        // 245 bytes for a 2048-bit key.
        return cipher.doFinal(text);
    }

    public static byte[] decrypt(byte[] text, String privateKeyPath) throws Exception {
        InputStream keyStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(privateKeyPath);
        PemReader pemRd = new PemReader(new InputStreamReader(keyStream));
        PrivateKeyInfo privateKeyInfo;
        try (PEMParser parser = new PEMParser(pemRd)) {
            // The PEM must parse to PrivateKeyInfo, as an unencrypted PKCS#8 private key block
            // does; other key forms fail this cast.
            privateKeyInfo = (PrivateKeyInfo) parser.readObject();
        }

        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();

        PrivateKey privateKey = converter.getPrivateKey(privateKeyInfo);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(text);
    }
}
