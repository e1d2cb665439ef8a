/*
 * Handles a successful scan by turning the decoded text into a web page request. Empty text shows
 * a failure message and keeps the camera scanning. Otherwise the text is URL-encoded into the scan
 * page's query and shown in a WebViewActivity, and the scanner closes.
 */
package com.peltevo.yaobao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.Result;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.Constant;
import com.peltevo.yaobao.util.DialogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Scans for the scan page: the decoded text is opened as /yao/scan.php?qrcode=text in a web screen.
 */
public class CaptureScanActivityWithHandleQr extends CaptureScanActivity {

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();

        String text = rawResult.getText();
        // Scanning resumes here instead of leaving, so the user can try again without reopening
        // the screen.
        if (TextUtils.isEmpty(text)) {
            DialogUtil.getInstant(this).showMsg(R.string.handle_qr_failed);
            restartPreviewAndDecode();
            return;
        }
        String url = ConnectionUtil.htmlUrl(this, Constant.PATH_SCAN);
        try {
            // Encoding keeps the text as one query value; for example "a b&c" becomes "a+b%26c".
            url += "?qrcode=" + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("ext_url", url);
        intent.putExtra("ext_title", getString(R.string.sq_scan_result_title));
        startActivity(intent);
        finish();
    }
}
