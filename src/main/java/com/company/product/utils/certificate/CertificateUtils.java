/*
 * Creates self-signed RSA certificates and writes them as PEM files or JKS keystores, or builds a
 * keystore from existing PEM certificate and key files. Every public method generates or reads the
 * material, then writes through writePem or store, both of which create missing parent folders
 * first. PEM input comes through openPem, which reads either a file path or a context class loader
 * resource. Each public method wraps any exception, checked or not, in a RuntimeException.
 */
package com.company.product.utils.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Self-signed certificates (RSA 2048, SHA256withRSA, valid 10 years) as PEM files or in a JKS
 * keystore, the type a Tomcat connector reads with keystoreFile/keystorePass by default.
 * Failures are thrown unchecked.
 */
public class CertificateUtils {

    /**
     * Used for both KeyStore.getInstance calls, so created and converted keystores share one
     * format.
     */
    public static final String KEYSTORE_TYPE = "JKS";

    /**
     * A path starting with this prefix is looked up as a resource of the context class loader
     * instead of a file.
     */
    private static final String CLASSPATH_PREFIX = "classpath:";

    /**
     * Added to the creation time to give the certificate's notAfter date.
     */
    private static final long VALIDITY_DAYS = 3650;

    /**
     * Writes a new self-signed certificate and its private key as PEM files. rootAlias names no
     * file entry here: PEM files carry no aliases.
     */
    public static void createDefaultCertificateAndPrivateKey(String subject, String issuer, String certPath, String privateKeyPath, String rootAlias) {
        // The key pair is created first because the certificate holds its public key and is signed
        // with its private key.
        try {
            KeyPair keyPair = generateKeyPair();
            X509Certificate cert = createCertificate(keyPair, subject, issuer);
            writePem(certPath, cert);
            writePem(privateKeyPath, keyPair.getPrivate());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a keystore holding a new self-signed certificate and its key under alias (key
     * password = store password); the certificate is also a trusted entry under rootAlias.
     */
    public static void createDefaultKeyStore(String alias, String password, String keystorePath, String subject, String issuer, String rootAlias) {
        // The certificate lists itself as the chain of the key entry, and the same password
        // protects both the entry and the file.
        try {
            KeyPair keyPair = generateKeyPair();
            X509Certificate cert = createCertificate(keyPair, subject, issuer);
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            // Loading from a null stream sets up an empty keystore, which KeyStore requires before
            // entries are added.
            ks.load(null, null);
            ks.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), new Certificate[] {cert});
            if (rootAlias != null) {
                // A null rootAlias leaves the keystore with only the key entry.
                ks.setCertificateEntry(rootAlias, cert);
            }
            store(ks, keystorePath, password);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a keystore holding the unencrypted PEM private key under alias with the certificate
     * chain of the PEM certificate file. Paths may start with "classpath:". caCertificatePath and
     * privateKeyPassword are not read: the only caller passes null for both.
     */
    public static void createKeyStoreWith(String alias, String password, String keystorePath, String certificatePath, String privateKeyPath,
                                          String caCertificatePath, String privateKeyPassword) {
        try {
            // All certificates of the file form the chain in file order, so the key's own
            // certificate must come first there.
            List<Certificate> chain = readCertificates(certificatePath);
            PrivateKey key = readPrivateKey(privateKeyPath);
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            ks.load(null, null);
            // The private key is stored under the same password as the keystore.
            ks.setKeyEntry(alias, key, password.toCharArray(), chain.toArray(new Certificate[0]));
            store(ks, keystorePath, password);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA key pair.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate createCertificate(KeyPair keyPair, String subject, String issuer) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the creation time in milliseconds, and validity starts one day before now
        // so the certificate is already valid on a clock that is somewhat behind.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
                new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS)),
                new X500Name(subject), keyPair.getPublic());
        // Signed with the subject's own private key, so the issuer name is only a label and the
        // certificate is self-signed.
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        // Converts the Bouncy Castle holder into a JCA X509Certificate for the keystore and PEM
        // writer.
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private static void writePem(String path, Object object) throws Exception {
        File file = parentsCreated(path);
        // Closing the PEM writer flushes the encoded text into the file.
        try (Writer fw = new FileWriter(file, StandardCharsets.US_ASCII); JcaPEMWriter writer = new JcaPEMWriter(fw)) {
            writer.writeObject(object);
        }
    }

    private static void store(KeyStore ks, String path, String password) throws Exception {
        // An existing keystore file is overwritten, not merged.
        try (OutputStream out = new FileOutputStream(parentsCreated(path))) {
            ks.store(out, password.toCharArray());
        }
    }

    private static File parentsCreated(String path) {
        File file = new File(path);
        // getAbsoluteFile gives a bare name like "cert.pem" a parent to create; a failed mkdirs
        // shows only as a later open error.
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        return file;
    }

    private static PEMParser openPem(String path) throws Exception {
        // The resource name is everything after "classpath:" and must not begin with a slash for a
        // ClassLoader lookup.
        InputStream in = path.startsWith(CLASSPATH_PREFIX)
                ? Thread.currentThread().getContextClassLoader().getResourceAsStream(path.substring(CLASSPATH_PREFIX.length()))
                : new FileInputStream(path);
        // Only a classpath lookup returns null; a missing file already made FileInputStream throw.
        if (in == null) {
            throw new IllegalArgumentException("Not found: " + path);
        }
        // PEM is plain ASCII text, so that charset decodes it.
        return new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII));
    }

    private static List<Certificate> readCertificates(String path) throws Exception {
        List<Certificate> certificates = new ArrayList<>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        try (PEMParser parser = openPem(path)) {
            // readObject returns null at the end of the file; keys and other non-certificate
            // objects are skipped.
            for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                if (o instanceof X509CertificateHolder) {
                    certificates.add(converter.getCertificate((X509CertificateHolder) o));
                }
            }
        }
        // A file with no certificate is an error rather than an empty chain.
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException("No certificate in " + path);
        }
        return certificates;
    }

    private static PrivateKey readPrivateKey(String path) throws Exception {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        try (PEMParser parser = openPem(path)) {
            for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                // A traditional "RSA PRIVATE KEY" block parses as a PEMKeyPair, an unencrypted
                // PKCS#8 "PRIVATE KEY" block as PrivateKeyInfo; the first match wins.
                if (o instanceof PEMKeyPair) {
                    return converter.getKeyPair((PEMKeyPair) o).getPrivate();
                }
                if (o instanceof PrivateKeyInfo) {
                    return converter.getPrivateKey((PrivateKeyInfo) o);
                }
            }
        }
        // Reached when the file holds only other objects, such as certificates or encrypted keys.
        throw new IllegalArgumentException("No private key in " + path);
    }
}
