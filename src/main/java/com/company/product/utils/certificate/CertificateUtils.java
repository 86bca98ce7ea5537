/*
 * Creates RSA key pairs with self-signed X.509 certificates and saves them either as two PEM files
 * or as one PKCS12 keystore. It also builds a PKCS12 keystore from existing PEM certificate and
 * key files. The creating methods share generateKeyPair, createSelfSigned and writeKeyStore. The
 * loading side uses open, readCertificates and readPrivateKey, which accept plain paths or
 * "classpath:" resources. Each public method wraps any exception in RuntimeException. The static
 * block registers the BouncyCastle provider before any method runs.
 */
package com.company.product.utils.certificate;

import com.company.product.services.core.annotations.N;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Self-signed certificates for the web server, as PEM files or in a keystore, and keystores made from PEM files.
 * Failures are thrown unchecked.
 */
public class CertificateUtils {
    /**
     * About ten years, counted from the moment of creation.
     */
    private static final long VALIDITY_DAYS = 3650;

    static {
        // Registration is skipped when a BouncyCastle provider is already present, for example one
        // added by EncryptionUtils.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Writes a new self-signed certificate and its private key as PEM files.
     *
     * @param alias the name the certificate is known by (unused in PEM files)
     */
    public static void createDefaultCertificateAndPrivateKey(String subjectDn, String issuerDn, String certFile,
                                                             String privateKeyFile, String alias) {
        try {
            KeyPair keyPair = generateKeyPair();
            // Subject and issuer names are passed separately, but the certificate is always signed
            // with its own private key, whatever issuer name is given.
            X509Certificate certificate = createSelfSigned(keyPair, subjectDn, issuerDn);
            // The certificate file is written first, so if writing the key file fails, the
            // certificate file is already on disk.
            writePem(certFile, certificate);
            writePem(privateKeyFile, keyPair.getPrivate());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a new self-signed certificate and its private key into a PKCS12 keystore under the alias and password.
     */
    public static void createDefaultKeyStore(String alias, String password, String keystoreFile, String subjectDn,
                                             String issuerDn, String rootAlias) {
        try {
            KeyPair keyPair = generateKeyPair();
            X509Certificate certificate = createSelfSigned(keyPair, subjectDn, issuerDn);
            // The chain holds only the new certificate, since it signs itself.
            writeKeyStore(alias, password, keystoreFile, keyPair.getPrivate(), new Certificate[]{certificate});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a keystore holding the key and certificate chain of the PEM files; a path may start with "classpath:".
     *
     * @param caCertPath     PEM file of CA certificates appended to the chain, or null
     * @param keyPassword    password of an encrypted private key file, or null
     */
    public static void createKeyStoreWith(String alias, String password, String keystoreFile, String certPath,
                                          String privateKeyPath, @N String caCertPath, @N String keyPassword) {
        try {
            // Every certificate in the leaf file comes first, in file order, and the CA
            // certificates follow. This gives the leaf-first order a key entry's chain uses.
            List<Certificate> chain = readCertificates(certPath);
            if (caCertPath != null) {
                chain.addAll(readCertificates(caCertPath));
            }
            PrivateKey privateKey = readPrivateKey(privateKeyPath, keyPassword);
            // The keystore is written only after both PEM inputs have parsed, so bad input leaves
            // any existing keystore file unchanged.
            writeKeyStore(alias, password, keystoreFile, privateKey, chain.toArray(new Certificate[0]));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        return generator.generateKeyPair();
    }

    private static X509Certificate createSelfSigned(KeyPair keyPair, String subjectDn, String issuerDn) throws Exception {
        long now = System.currentTimeMillis();
        // The serial number is the creation time in milliseconds. Validity starts one day before
        // now, so a verifier whose clock is up to a day behind still treats the certificate as
        // valid.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuerDn),
                BigInteger.valueOf(now), new Date(now - TimeUnit.DAYS.toMillis(1)),
                new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS)), new X500Name(subjectDn), keyPair.getPublic());
        // Non-critical basic constraints with cA false mark the certificate as an end-entity
        // certificate that may not sign others.
        builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private static void writePem(String file, Object object) throws Exception {
        makeParentDirs(file);
        // US-ASCII is enough because PEM is Base64 text with ASCII header lines.
        try (Writer out = new FileWriter(file, StandardCharsets.US_ASCII); JcaPEMWriter pem = new JcaPEMWriter(out)) {
            pem.writeObject(object);
        }
    }

    private static void writeKeyStore(String alias, String password, String keystoreFile, PrivateKey key,
                                      Certificate[] chain) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading from a null stream initializes an empty keystore, which must happen before
        // setKeyEntry can be called.
        keyStore.load(null, null);
        // The same password protects both the key entry and the keystore file.
        keyStore.setKeyEntry(alias, key, password.toCharArray(), chain);
        makeParentDirs(keystoreFile);
        // FileOutputStream replaces any existing file at this path.
        try (OutputStream out = new FileOutputStream(keystoreFile)) {
            keyStore.store(out, password.toCharArray());
        }
    }

    private static List<Certificate> readCertificates(String path) throws Exception {
        List<Certificate> certificates = new ArrayList<>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        try (PEMParser parser = new PEMParser(open(path))) {
            Object object;
            // Objects that are not certificates, such as a key in the same file, are skipped, so
            // one PEM file can hold both a key and certificates.
            while ((object = parser.readObject()) != null) {
                if (object instanceof X509CertificateHolder) {
                    certificates.add(converter.getCertificate((X509CertificateHolder) object));
                }
            }
        }
        // A file with no certificate fails here instead of producing a key entry without a chain.
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException("No certificate in " + path);
        }
        return certificates;
    }

    private static PrivateKey readPrivateKey(String path, @N String keyPassword) throws Exception {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        try (PEMParser parser = new PEMParser(open(path))) {
            Object object;
            while ((object = parser.readObject()) != null) {
                // An encrypted key pair is decrypted only when a password is given. With a null
                // password it matches none of the checks below, is skipped, and the call ends in
                // the "No private key" exception.
                if (object instanceof PEMEncryptedKeyPair && keyPassword != null) {
                    object = ((PEMEncryptedKeyPair) object).decryptKeyPair(
                            new JcePEMDecryptorProviderBuilder().build(keyPassword.toCharArray()));
                }
                // Traditional blocks such as "BEGIN RSA PRIVATE KEY" parse as PEMKeyPair, and
                // unencrypted PKCS#8 "BEGIN PRIVATE KEY" blocks parse as PrivateKeyInfo. The first
                // key found is returned.
                if (object instanceof PEMKeyPair) {
                    return converter.getKeyPair((PEMKeyPair) object).getPrivate();
                }
                if (object instanceof PrivateKeyInfo) {
                    return converter.getPrivateKey((PrivateKeyInfo) object);
                }
            }
        }
        throw new IllegalArgumentException("No private key in " + path);
    }

    private static Reader open(String path) throws Exception {
        if (path.startsWith("classpath:")) {
            // The prefix is stripped and the rest is looked up on the context class loader, so
            // "classpath:certs/a.pem" reads the resource certs/a.pem.
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path.substring("classpath:".length()));
            if (in == null) {
                throw new IllegalArgumentException("No resource " + path);
            }
            return new InputStreamReader(in, StandardCharsets.US_ASCII);
        }
        return new FileReader(path, StandardCharsets.US_ASCII);
    }

    private static void makeParentDirs(String file) {
        // A bare name like "server.pem" has no parent until made absolute; after that, its parent
        // is the working directory.
        File parent = new File(file).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
