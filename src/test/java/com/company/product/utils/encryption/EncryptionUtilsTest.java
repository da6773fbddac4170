package com.company.product.utils.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.PlatformConstants;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class EncryptionUtilsTest {

	private static final String ALGORITHM = PlatformConstants.DATABASE_ENCRYPTION_CIPHER;
	private static final byte[] SALT = PlatformConstants.DATABASE_ENCRYPTION_SALT;
	private static final String MARKER = PlatformConstants.DATABASE_ENCRYPTION_TEST_VALUE;

	/** What an encryptor with 1000 key iterations writes, made with BC's provider. */
	private static byte[] encrypt(String text, String password) throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		Cipher cipher = Cipher.getInstance(ALGORITHM, "BC");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(ALGORITHM, "BC").generateSecret(new PBEKeySpec(password.toCharArray())),
				new PBEParameterSpec(SALT, 1000));
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void decryptRoundTripAndWrongKey() throws Exception {
		byte[] data = encrypt(MARKER, "secret");
		assertEquals(MARKER, new String(EncryptionUtils.decrypt(data, SALT, ALGORITHM, "secret"), StandardCharsets.UTF_8));
		// with these inputs a wrong key fails on the padding (other inputs may decrypt to other bytes)
		assertThrows(EncryptionException.class, () -> EncryptionUtils.decrypt(data, SALT, ALGORITHM, "wrong"));
	}
}
