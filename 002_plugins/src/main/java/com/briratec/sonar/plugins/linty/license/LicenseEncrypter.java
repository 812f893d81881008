/*
 * Turns license strings into Base64 text and back with Triple DES under one fixed key held as a
 * hex constant.
 */
package com.briratec.sonar.plugins.linty.license;

import java.math.BigInteger;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class LicenseEncrypter {

    private static final String ALGORITHM = "DESede";
    // Hexadecimal key material
    private static final String SECRET_KEY = "<LICENSE_SECRET_KEY_HEX>";

    private final Cipher cipher;
    private final Cipher decipher;

    public LicenseEncrypter() throws Exception {
        // The hex constant is read as a BigInteger and its bytes feed the key spec, which needs at
        // least 24 bytes.
        DESedeKeySpec keySpec = new DESedeKeySpec(new BigInteger(SECRET_KEY, 16).toByteArray());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
        SecretKey key = keyFactory.generateSecret(keySpec);
        // Requesting only "DESede" leaves mode and padding to the provider default, which both
        // instances share.
        cipher = Cipher.getInstance(ALGORITHM);
        decipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        decipher.init(Cipher.DECRYPT_MODE, key);
    }

    public String encrypt(String licenseKey) throws BadPaddingException, IllegalBlockSizeException {
        // Output has no '=' padding; the Base64 decoder in decrypt accepts unpadded input, so the
        // two still round-trip. Both sides use the platform default charset.
        return Base64.getEncoder().withoutPadding().encodeToString(cipher.doFinal(licenseKey.getBytes()));
    }

    public String decrypt(String encryptedLicenseKey) throws BadPaddingException, IllegalBlockSizeException {
        return new String(decipher.doFinal(Base64.getDecoder().decode(encryptedLicenseKey)));
    }

}
