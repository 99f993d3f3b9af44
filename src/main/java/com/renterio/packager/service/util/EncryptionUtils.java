package com.renterio.packager.service.util;

import com.renterio.packager.service.util.exception.SecurePackagerErrors;
import com.renterio.packager.service.util.exception.SecurePackagerException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helper methods to initiate encryption objects: ciphers, private keys,
 * public keys, etc.
 */
public class EncryptionUtils {

    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String RSA_TRANSFORMATION = "RSA";
    private static final String SECRET_KEY_ALGO = "AES";
    private static final int SECRET_KEY_SIZE_IN_BITS = 256;
    /**
     * 256 bits / 8 = 32 bytes of key material.
     */
    private static final int SECRET_KEY_SIZE_IN_BYTES = SECRET_KEY_SIZE_IN_BITS / 8;
    private static final int IV_SIZE_IN_BYTES = 128 / 8;
    /**
     * 32 key bytes + 16 IV bytes = 48, the size that aes() requires in decrypt mode and that the
     * NKS message quotes.
     */
    private static final int SECRET_KEY_WITH_IV_SIZE_IN_BYTES = SECRET_KEY_SIZE_IN_BYTES + IV_SIZE_IN_BYTES;

    private EncryptionUtils() {}

    /**
     * Creates a Cipher object for the AES symmetric key algorithm. If the
     * cipher is used for decryption, an Initiation Vector (IV) <B>must</B> be
     * appended to the end of the key. This can usually be done via
     * {@link EncryptionUtils#mergeAESKeyWithIV(javax.crypto.SecretKey, byte[])}
     *
     * @param opmode
     *            Cipher operation code (encryption, decryption, etc.)
     * @param secretKey
     *            If decryption operation mode is used, this key must have the
     *            initial vector appended to its end.
     * @return A new AES cipher.
     * @throws java.lang.Exception
     *             If cannot create a cipher for the specified key.
     */
    public static Cipher aes(int opmode, SecretKey secretKey) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);

        IvParameterSpec ivp = null;
        // Only decrypt mode splits the key. In any other mode ivp stays null, and the provider
        // supplies the IV for CBC encryption. Read it back with cipher.getIV() so it can be merged
        // for decryption.
        if (Cipher.DECRYPT_MODE == opmode) {
            byte[] skeyIv = secretKey.getEncoded();

            // Rejects a bare 32-byte key that has no IV appended. The error reports the length
            // actually received.
            if (skeyIv.length != SECRET_KEY_WITH_IV_SIZE_IN_BYTES) {
                throw new SecurePackagerException(SecurePackagerErrors.NKS, skeyIv.length);
            }

            byte[] skey = new byte[SECRET_KEY_SIZE_IN_BYTES];
            byte[] iv = new byte[IV_SIZE_IN_BYTES];
            // The layout is key first, then IV. This must match the order used in
            // mergeAESKeyWithIV.
            System.arraycopy(skeyIv, 0, skey, 0, skey.length);
            System.arraycopy(skeyIv, skey.length, iv, 0, iv.length);

            secretKey = new SecretKeySpec(skey, SECRET_KEY_ALGO);
            ivp = new IvParameterSpec(iv);
        }

        cipher.init(opmode, secretKey, ivp);

        return cipher;
    }

    /**
     * Wraps the specified InputStream with a cipher, returning the stream with
     * the enryption logic applied.
     *
     * @param is
     *            The input stream to wrap with encryption logic.
     * @param cipher
     *            An AES cipher which should be wrapped around the stream.
     * @return An InputStream with encryption logic applied.
     */
    public static InputStream applyCipher(InputStream is, Cipher cipher) {
        // Whether the stream encrypts or decrypts depends only on the mode the cipher was
        // initialised with.
        return new CipherInputStream(is, cipher);
    }

    /**
     * Generates a new symmetric AES key.
     *
     * @return A generated AES key.
     * @throws Exception
     *             If anything with the key generation process fails.
     */
    public static SecretKey generateAESKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(SECRET_KEY_ALGO);
        generator.init(SECRET_KEY_SIZE_IN_BITS);
        return generator.generateKey();
    }

    /**
     * Merges an AES key with it's Initiation Vector, to create a key for
     * decrypting AES.
     *
     * @param secretKey
     *            An AES key.
     * @param iv
     *            AES Initiation Vector.
     * @return A new key with the IV appended, to use for AES decryption.
     */
    public static SecretKey mergeAESKeyWithIV(SecretKey secretKey, byte[] iv) {
        byte[] skey = secretKey.getEncoded();
        // Appends the IV after the key bytes, which is the order aes() splits. A 32-byte key needs
        // a 16-byte IV to pass its 48-byte check.
        byte[] skeyIv = IOUtils.mergeArrays(skey, iv);

        return new SecretKeySpec(skeyIv, SECRET_KEY_ALGO);
    }

    /**
     * Encrypts the specified AES key with the supplied public key.
     *
     * @param aesKey
     *            AES key to encrypt.
     * @param receiverPublicKey
     *            The public key of the payload file receiver.
     * @return The encrypted key.
     * @throws Exception
     *             If the key encryption operation fails.
     */
    public static InputStream encryptAESKey(SecretKey aesKey, PublicKey receiverPublicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        // WRAP_MODE lets cipher.wrap take the Key object directly instead of raw bytes.
        cipher.init(Cipher.WRAP_MODE, receiverPublicKey);

        return new ByteArrayInputStream(cipher.wrap(aesKey));
    }

    /**
     * Decrypts and unwraps the specified AES key with the supplied private key.
     *
     * @param secretKey
     *            AES key to decrypt.
     * @param privateKey
     *            The private key of the payload file receiver.
     * @return The decrypted key.
     * @throws Exception
     *             If the key decryption operation fails.
     */
    public static SecretKey decryptAESKey(byte[] secretKey, PrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.UNWRAP_MODE, privateKey);

        // The returned key already has the IV appended (createPkg wraps the merged key), so it can
        // be passed to aes() for decryption as is.
        return (SecretKey) cipher.unwrap(secretKey, SECRET_KEY_ALGO,
                Cipher.SECRET_KEY);
    }
}
