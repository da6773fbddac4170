package com.company.product.utils.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.PlatformConstants;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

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
		try {
			assertNotEquals(MARKER, new String(EncryptionUtils.decrypt(data, SALT, ALGORITHM, "wrong"), StandardCharsets.UTF_8));
		} catch (EncryptionException expected) {
			// a wrong key mostly fails on the padding
		}
		assertThrows(EncryptionException.class, () -> EncryptionUtils.decrypt(new byte[5], SALT, ALGORITHM, "secret"));
	}

	@Test
	void checkCompatibleDatabaseTellsTheEncryptionKey() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:encryption")) {
			c.createStatement().execute("create table props (k varchar(50), v varchar(200))");
			try (PreparedStatement ps = c.prepareStatement("insert into props values (?, ?)")) {
				String[][] rows = {{"version", "1.0.0"}, {"multitenancy", "false"},
						{"key", Base64.getEncoder().encodeToString(encrypt(MARKER, "secret"))}};
				for (String[] row : rows) {
					ps.setString(1, row[0]);
					ps.setString(2, row[1]);
					ps.execute();
				}
			}
			for (String password : new String[] {"secret", "wrong"}) {
				CheckCompatibleDatabaseResponse response = DatabaseManagementService.EMPTY.checkCompatibleDatabase(c, "1.0.0", false,
						"select v from props where k = 'version'", "select v from props where k = 'multitenancy'", "select * from props",
						Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)), "select v from props where k = 'key'");
				assertEquals(password.equals("secret"), response.isCompatible());
				assertEquals(!password.equals("secret"), response.isInvalidKey());
			}
		}
	}
}
