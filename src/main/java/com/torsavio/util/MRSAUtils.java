/*
 * Encrypts data of any length with an RSA public key. It cuts the data into pieces that fit PKCS#1
 * padding and concatenates the ciphertext blocks, so the receiver must decrypt in blocks of the
 * key size.
 */
package com.torsavio.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class MRSAUtils {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    // PKCS1 填充占 11 字节
    private static final int PADDING_SIZE = 11;

    /**
     * 用公钥加密：明文按 (密钥字节数 - 11) 分块加密，密文块依次拼接
     *
     * @param data      明文
     * @param publicKey Base64 编码的 X.509 公钥
     */
    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // For a 2048-bit key, (2048 + 7) / 8 = 256 bytes, minus 11 gives 245 plaintext bytes per
        // block, and each block yields 256 ciphertext bytes.
        int maxBlock = (key.getModulus().bitLength() + 7) / 8 - PADDING_SIZE;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 500-byte input becomes blocks of 245, 245 and 10 bytes, giving 768 bytes out. Empty
        // input skips the loop and returns an empty array.
        for (int offset = 0; offset < data.length; offset += maxBlock) {
            out.write(cipher.doFinal(data, offset, Math.min(maxBlock, data.length - offset)));
        }
        return out.toByteArray();
    }
}
