/*
 * Installs itself as the process-wide default uncaught-exception handler and chains to the handler
 * that was there before. On a crash it appends time, device, app version and stack trace to the
 * log file, then lets the earlier handler run. A repeat call only updates the context and does not
 * install twice.
 */
package com.torsavio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把异常写入 SD 卡根目录下的 <包名>.log（GB2312 编码），再交给原来的处理器。
 */
public class MExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static MExceptionHandler exceptionHandler;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static synchronized MExceptionHandler getInstence(Context context) {
        if (exceptionHandler == null) {
            exceptionHandler = new MExceptionHandler();
        }
        exceptionHandler.mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, mDefaultHandler could end up pointing at this handler, and
        // uncaughtException would then call itself without end.
        if (current != exceptionHandler) {
            exceptionHandler.mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
        return exceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveLog(ex);
        // With no earlier handler, nothing further happens after logging.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveLog(Throwable ex) {
        PrintWriter pw = null;
        try {
            File file = new File(MUtil.getSDPath() + File.separator + mContext.getPackageName() + ".log");
            // Append mode keeps the reports of earlier crashes in the same file.
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "GB2312"));
            pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            // A failed version lookup is ignored so that the stack trace is still written.
            try {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                pw.println("version: " + pi.versionName + " (" + pi.versionCode + ")");
            } catch (Exception e) {
            }
            ex.printStackTrace(pw);
            pw.println();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the buffered writer. Without it the report could be lost when the
            // process ends.
            if (pw != null) {
                pw.close();
            }
        }
    }
}
