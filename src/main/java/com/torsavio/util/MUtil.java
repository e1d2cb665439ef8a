/*
 * Static file-storage helpers. One picks and creates a cache directory, using external storage
 * when it is mounted and internal storage otherwise. Others create directories, return the
 * external storage root and its usable bytes, and hash a file with MD5 into lowercase hex. The
 * methods share no state and can be called in any order.
 */
package com.torsavio.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MUtil {

    /**
     * 缓存目录，以 File.separator 结尾，调用者直接拼接文件名。
     * 有外部存储时用外部缓存目录，否则用应用内部缓存目录。
     */
    public static String getCacheFolder(Context context) {
        File dir = null;
        // The external directory is tried only when storage reports mounted; if it still comes
        // back null, the check below falls back to the internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * 创建目录（含上级目录），已存在时不做处理
     */
    public static void createFolder(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * SD 卡根目录
     */
    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * SD 卡可用空间，单位字节
     */
    public static long getSDAvailaleSize() {
        return new File(getSDPath()).getUsableSpace();
    }

    /**
     * 文件的 MD5 值，小写十六进制
     */
    public static String getFileMD5String(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // The missing-algorithm case is rethrown as IOException, so callers handle one checked
            // exception type; only the message is carried over.
            throw new IOException(e.getMessage());
        }
        InputStream in = new FileInputStream(file);
        try {
            // The file is read in 8 KiB chunks, so large files are never held in memory whole;
            // only the len bytes actually read go into the digest.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        byte[] md5 = digest.digest();
        StringBuilder sb = new StringBuilder(md5.length * 2);
        for (byte b : md5) {
            // Each byte gives two hex digits, high nibble first, and masking with 0xF drops sign
            // extension. For example, byte 0xA5 (-91) shifts to -6, masks to 10 ('a'), then its
            // low nibble gives '5'.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
