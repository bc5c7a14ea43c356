/*
 * Encrypts a UTF-8 string with single DES in ECB mode with PKCS5 padding. It returns the
 * ciphertext as Base64 with no line breaks.
 */
package com.quarero.carnet.lottery.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {

    /**
     * DES加密（ECB，PKCS5填充），结果做Base64编码
     */
    public static String encryptByBase64(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec uses the first 8 bytes of the key's UTF-8 form and throws InvalidKeyException
        // when there are fewer.
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
