/*
 * Checked exception wrapping any failure raised during password based decryption.
 */
package com.company.product.utils.encryption;

public class EncryptionException extends Exception {

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
