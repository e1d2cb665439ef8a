/*
 * Thin wrapper over android.util.Base64. Without NO_WRAP, the output would be broken into lines
 * every 76 characters.
 */
package com.torsavio.util;

import android.util.Base64;

public class MBase64Utils {

    /**
     * 标准 Base64 编码，不换行
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
