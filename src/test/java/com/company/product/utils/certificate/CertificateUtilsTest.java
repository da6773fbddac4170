package com.company.product.utils.certificate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateUtilsTest {

	@Test
	void pemPairAndKeystores(@TempDir Path dir) throws Exception {
		String cert = dir.resolve("cert/server.pem").toString();
		String key = dir.resolve("cert/server_private.pem").toString();
		CertificateUtils.createDefaultCertificateAndPrivateKey("CN=Acme", "CN=Acme", cert, key, "root");
		X509Certificate x509;
		try (InputStream in = new FileInputStream(cert)) {
			x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		assertEquals("CN=Acme", x509.getSubjectX500Principal().getName());
		x509.verify(x509.getPublicKey());
		PrivateKey privateKey;
		try (PEMParser parser = new PEMParser(new FileReader(key))) {
			privateKey = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) parser.readObject()).getPrivate();
		}
		assertTrue(signedBy(privateKey, x509));

		String keystore = dir.resolve("cert/.keystore").toString();
		CertificateUtils.createDefaultKeyStore("tomcat", "pass", keystore, "CN=Acme", "CN=Acme", "root");
		KeyStore ks = load(keystore, "pass");
		assertTrue(ks.isKeyEntry("tomcat"));
		X509Certificate stored = (X509Certificate) ks.getCertificate("tomcat");
		assertEquals("CN=Acme", stored.getSubjectX500Principal().getName());
		assertTrue(signedBy((PrivateKey) ks.getKey("tomcat", "pass".toCharArray()), stored));

		String fromPem = dir.resolve("cert/.keystore2").toString();
		CertificateUtils.createKeyStoreWith("tomcat", "pass", fromPem, cert, key, null, null);
		ks = load(fromPem, "pass");
		assertEquals(x509, ks.getCertificate("tomcat"));
		Key fromPemKey = ks.getKey("tomcat", "pass".toCharArray());
		assertArrayEquals(privateKey.getEncoded(), fromPemKey.getEncoded());
	}

	private static KeyStore load(String path, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance(CertificateUtils.KEYSTORE_TYPE);
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}

	private static boolean signedBy(PrivateKey key, X509Certificate cert) throws Exception {
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key);
		signer.update(new byte[] {1, 2, 3});
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(new byte[] {1, 2, 3});
		return verifier.verify(signature);
	}
}
