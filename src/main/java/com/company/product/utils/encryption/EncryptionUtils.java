/*
 * Decrypts password-encrypted bytes with a Bouncy Castle PBE algorithm, and registers that
 * provider once when the class loads.
 */
package com.company.product.utils.encryption;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Password based decryption through Bouncy Castle's provider (the algorithms named, such as
 * PBEWithSHA256And256BitAES-CBC-BC, are BC ones that derive key and IV from password and salt).
 */
public class EncryptionUtils {

    /**
     * Key derivation iterations: 1000, the common default of PBE encryptors (e.g. jasypt's), so a
     * value encrypted with the same password, salt and algorithm by such an encryptor decrypts here.
     */
    public static final int ITERATIONS = 1000;

    static {
        // The provider is added only if it is absent, so loading this class never registers a
        // second copy; both getInstance calls below name the provider and fail without it.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static byte[] decrypt(byte[] data, byte[] salt, String algorithm, String password) throws EncryptionException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
            // The key spec holds only the password; salt and ITERATIONS reach the cipher through
            // the parameter spec passed to init below.
            SecretKey key = factory.generateSecret(new PBEKeySpec(password.toCharArray()));
            Cipher cipher = Cipher.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, ITERATIONS));
            // The whole ciphertext is decrypted in one call, and the plaintext comes back as a new
            // array.
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Every failure is wrapped so callers handle one checked type, for example a
            // NoSuchAlgorithmException for an unknown name, a NullPointerException for a null
            // password or a rejected ciphertext.
            throw new EncryptionException(e);
        }
    }
}
