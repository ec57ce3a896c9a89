/*
 * Encrypts and decrypts bytes with an AES key derived from a password by PBKDF2 and packs the
 * results as Base64 text. crypt checks its arguments. When decrypting it splits the decoded input
 * into version, salt and ciphertext; when encrypting it draws a random salt. It then derives a key
 * with createCipherSpecs and runs the data through cipherOutput. If that yields nothing, a key
 * from the SHA-512 settings is tried with the same salt. The helpers report failure by returning
 * null, and crypt returns null whenever a step fails.
 */
package com.selmevik.bell;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MxCrypto {

    private static final String TAG = MxCrypto.class.getSimpleName();

    /**
     * Each pair is the key-derivation algorithm, then a transformation. createCipherSpecs only
     * checks that the second entry is non-empty; the cipher itself comes from
     * kCipherTransformation.
     */
    private static final String[]   kSpecsSettings1 =
            new String[] { "PBKDF2WithHmacSHA1",        // Algorithm
                           "AES/ECB/PKCS5Padding" };    // Cipher Transformation
    private static final String[]   kSpecsSettings512 =
            new String[] { "PBKDF2WithHmacSHA512",      // Algorithm
                           "AES/ECB/PKCS7Padding" };    // Cipher Transformation


    /**
     * Serves as both the SecretKeySpec algorithm and the Cipher.getInstance transformation, so
     * mode and padding are the provider's defaults for AES.
     */
    private static final String     kCipherTransformation = "AES";
    
    /**
     * Packed layout: Base64 without line wraps of 1 version byte, 8 salt bytes, the iv bytes and
     * the ciphertext. For example, a 16-byte iv and 32 ciphertext bytes give 1 + 8 + 16 + 32 = 57
     * bytes, which encode to 76 characters. iv may be empty but not null.
     */
    public static byte[] crypt(byte[] data,
                                byte[] password,
                                byte[] iv,
                                int hashIterations,
                                int keyLength,
                                boolean encrypt) {

        byte[]      result = null;

        if (data == null ||
            data.length == 0)
            return result;

        if (password == null ||
            password.length == 0)
            return result;

        if (iv == null)
           return null;

        if (hashIterations < 1)
            return result;

        if (keyLength < 1)
            return result;

        try {

            byte[] input = data.clone();

            // Encrypted output starts with the byte '1'. On decryption this is replaced by the
            // first decoded byte, which is not checked.
            byte[] version =
                    new byte[] { (byte) '1' };

            byte[] salt = null;

            // Decode
            if (!encrypt) {
                byte[] b64Decoded = Base64.decode(input,
                        Base64.NO_WRAP);

                version = Arrays.copyOfRange(b64Decoded,
                        0,
                        1);

                input = Arrays.copyOfRange(b64Decoded,
                        1,
                        b64Decoded.length);

                salt = Arrays.copyOfRange(input,
                        0,
                        8);

                input = Arrays.copyOfRange(input,
                        8,
                        input.length);

                // Only the iv's length matters when decrypting: that many bytes after the salt are
                // skipped before the ciphertext starts.
                if (iv.length != 0) {
                    input = Arrays.copyOfRange(input,
                            iv.length,
                            input.length);
                }
            }
            // Encode
            else {
                SecureRandom random = new SecureRandom();

                // Eight bytes, matching the fixed 8-byte salt slice read back on decryption.
                salt = new byte[8];
                random.nextBytes(salt);
            }

            // keyLength is in bits, as PBEKeySpec expects; 256 yields a 32-byte AES key.
            SecretKeySpec specs = createCipherSpecs(
                    password,
                    salt,
                    hashIterations,
                    keyLength,
                    kSpecsSettings1);

            Log.d(TAG, "specs: " + specs);

            byte[] crypted = cipherOutput(
                    specs,
                    input,
                    encrypt);

            // A null result means the cipher threw, for example on bad padding when decrypting
            // with the HMAC-SHA1 key. The same salt and input are then retried with a key derived
            // through HMAC-SHA512.
            if (crypted == null) {
                specs = createCipherSpecs(
                        password,
                        salt,
                        hashIterations,
                        keyLength,
                        kSpecsSettings512);

                Log.d(TAG, "specs: " + specs);

                crypted = cipherOutput(
                        specs,
                        input,
                        encrypt);
            }

            if (encrypt) {
                result = createEncryptedOutput(
                        version,
                        salt,
                        iv,
                        crypted);
            }
            else {
                // The decrypted result is the iv bytes followed by the plaintext.
                result = createDecryptedOutput(
                        iv,
                        crypted);
            }

        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
        return result;
    }

    //region Private Static Methods

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; ++i) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Decodes the password as UTF-8 for PBEKeySpec. The copy stops at limit because the decoder's
     * backing array can be longer than the decoded text.
     */
    private static char[] bytesToChars(byte[] bytes) {

        CharBuffer charBuffer = StandardCharsets.UTF_8.decode(
                ByteBuffer.wrap(bytes));

        if (charBuffer == null)
            return null;

        return Arrays.copyOf(charBuffer.array(), charBuffer.limit());
    }

    /**
     * Returns null when either array is null, so the chain in createEncryptedOutput stops at the
     * first missing part.
     */
    private static byte[] concatenateArrays(byte[] arr1, byte[] arr2) {

        byte[] result = null;

        if (arr1 == null)
            return result;

        if (arr2 == null)
            return result;

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(arr1);
            baos.write(arr2);

            result = baos.toByteArray();

        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
        return result;
    }

    /**
     * Returns null on any invalid argument or provider failure instead of throwing. password and
     * salt must be non-null, since their lengths are read before any check.
     */
    private static SecretKeySpec createCipherSpecs(byte[] password,
                                                   byte[] salt,
                                                   int iterationCount,
                                                   int keyLength,
                                                   String[] specsSettings) {

        SecretKeySpec keySpecs = null;

        if (password.length == 0)
            return keySpecs;

        if (salt.length == 0)
            return keySpecs;

        if (specsSettings == null)
            return keySpecs;

        if (specsSettings.length != 2)
            return keySpecs;

        String algorithm = specsSettings[0];
        if (algorithm == null ||
            algorithm.isEmpty())
            return keySpecs;

        String cipherTransformation = specsSettings[1];
        if (cipherTransformation == null ||
            cipherTransformation.isEmpty())
            return keySpecs;

        try {
        
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(algorithm);
            if (factory == null)
                return keySpecs;
    
            Log.d(TAG, "$$$ SecretKeyFactory: " + factory.getAlgorithm());

            char[] passwordChars = bytesToChars(password);
            if (passwordChars == null ||
                passwordChars.length == 0)
                return keySpecs;

            KeySpec spec = new PBEKeySpec(
                passwordChars,
                salt,
                iterationCount,
                keyLength);

            SecretKey key = factory.generateSecret(spec);
            if (key == null)
                return keySpecs;

            byte[] keyBytes = key.getEncoded();
            if (keyBytes == null)
                return keySpecs;

            keySpecs = new SecretKeySpec(
                                    keyBytes,
                                    kCipherTransformation);

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return keySpecs;
    }

    /**
     * Any exception, such as a padding or key-size error, is printed and becomes null, which is
     * what makes crypt retry with the SHA-512 key.
     */
    private static byte[] cipherOutput(SecretKeySpec keySpecs,
                                       byte[] data,
                                       boolean encrypt) {

        byte[] resultData = null;

        if (keySpecs == null) {
            Log.d(TAG, "$$$ key spec is null");
            return resultData;
        }

        if (data.length == 0) {
            Log.d(TAG, "$$$ cipher input is empty");
            return resultData;
        }

        try {

            Cipher cipher = Cipher.getInstance(kCipherTransformation);
            if (cipher == null)
                return resultData;

            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    keySpecs);

            resultData = cipher.doFinal(data);

        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
        return resultData;
    }

    /**
     * A null ciphertext makes the whole result null.
     */
    private static byte[] createEncryptedOutput(byte[] version,
                                                byte[] salt,
                                                byte[] iv,
                                                byte[] data) {

        byte[] output = null;

        byte[] temp = version.clone();
        if (temp == null)
            return output;

        byte[] b64 = concatenateArrays(temp, salt);
        if (b64 == null)
            return output;

        b64 = concatenateArrays(b64, iv);
        if (b64 == null)
            return output;

        b64 =concatenateArrays(b64, data);
        if (b64 == null)
            return output;

        output = Base64.encode(b64, Base64.NO_WRAP);

        return output;
    }

    /**
     * A null data array yields null through concatenateArrays.
     */
    private static byte[] createDecryptedOutput(byte[] iv,
                                                byte[] data) {
        byte[] output = null;

        byte[] temp = iv.clone();
        if (temp == null)
            return output;

        output = concatenateArrays(temp, data);

        return output;
    }

    //endregion
}
