/*
 * Tests MxCrypto.crypt with a fixed password and IV: encrypting hides the plaintext, decrypting
 * with the same arguments gives the IV bytes followed by the data, and a wrong password, foreign
 * input, empty data, an empty password or a null IV each give null.
 */
package com.selmevik.bell;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MxCryptoTest {
    /**
     * Holds a non-ASCII letter, so its UTF-8 form is 10 bytes for 9 characters.
     */
    private static final byte[] kPassword = "pass wörd".getBytes(StandardCharsets.UTF_8);
    private static final byte[] kIV = {9, 8, 7, 6};

    @Test
    public void encryptedDataDecryptsBehindTheIV() {
        byte[] data = "camera=10.1.2.3".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = MxCrypto.crypt(data, kPassword, kIV, 1000, 256, true);
        assertFalse(new String(encrypted, StandardCharsets.US_ASCII).contains("camera"));
        // The decrypted result keeps the IV in front: 4 bytes 9, 8, 7, 6, then the 15 plaintext
        // bytes.
        assertArrayEquals(new byte[] {9, 8, 7, 6, 'c', 'a', 'm', 'e', 'r', 'a', '=', '1', '0', '.', '1', '.', '2', '.', '3'},
                MxCrypto.crypt(encrypted, kPassword, kIV, 1000, 256, false));
    }

    @Test
    public void badInputGivesNull() {
        byte[] encrypted = MxCrypto.crypt("a".getBytes(StandardCharsets.UTF_8), kPassword, kIV, 1000, 256, true);
        assertNull(MxCrypto.crypt(encrypted, "other".getBytes(StandardCharsets.UTF_8), kIV, 1000, 256, false));
        // Input that crypt never produced must give null rather than throw.
        assertNull(MxCrypto.crypt("MTIz".getBytes(StandardCharsets.UTF_8), kPassword, kIV, 1000, 256, false));
        assertNull(MxCrypto.crypt(new byte[0], kPassword, kIV, 1000, 256, true));
        assertNull(MxCrypto.crypt(encrypted, new byte[0], kIV, 1000, 256, false));
        assertNull(MxCrypto.crypt(encrypted, kPassword, null, 1000, 256, false));
    }
}
