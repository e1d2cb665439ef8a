/*
 * Base for server response beans: ret and tip carry the request status, and any bean can be
 * written to or read back from an app-private file with Java serialization. Subclass fields are
 * saved along with these.
 */
package com.peltevo.yaobao.bean;

import android.content.Context;
import android.text.TextUtils;

import com.peltevo.yaobao.R;
import com.peltevo.yaobao.util.ThemeUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class BaseBean implements Serializable {
    /**
     * 请求结果, "succ" 或 "fail"
     */
    public String ret;

    /**
     * ret = fail 时候 的错误描述
     */
    public String tip;

    /**
     * Compared ignoring case; when ret is null both this and isResultFailed return false.
     */
    public boolean isResultSuccess() {
        return ret != null && ret.equalsIgnoreCase("succ");
    }

    public boolean isResultFailed() {
        return ret != null && ret.equalsIgnoreCase("fail");
    }

    public static String getDefaultShowTip(Context context) {
        return context.getString(ThemeUtil.getRemoteId(context, "error_unknown",
                "string", R.string.error_unknown));
    }

    /**
     * Null or empty str yields the default, e.g. ("", "none") returns "none".
     */
    public String readableString(String str, String defaultStr) {
        return !TextUtils.isEmpty(str) ? str : defaultStr;
    }

    /**
     * MODE_PRIVATE replaces any existing file; every field of the runtime class must be
     * serializable, and write errors are only printed, so callers cannot tell that a save failed.
     */
    public void saveToFile(Context context, String fileName) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            oos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the file is missing, the stream is corrupt, reading fails or the class is
     * unknown, so callers must check for null before casting.
     */
    public static Object loadFromFile(Context context, String fileName) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object bean = null;
        try {
            fis = context.openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            // Yields the object graph of whatever subclass saveToFile was called on.
            bean = ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bean;
    }
}
