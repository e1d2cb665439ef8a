/*
 * Runs a full-screen QR scanner that sizes the camera frame from the screen and opens the camera
 * on a background thread once the preview surface exists. It hands decoding to a
 * CaptureActivityHandler, which calls back into handleDecode. The main-thread mHandler is where
 * the parts meet: the camera thread posts success or failure to it, it retries the layout every
 * 100 ms until a framing rectangle and camera are ready, and it builds the decode handler. On a
 * decode the activity beeps and vibrates, returns the text under SCAN_RESULT with RESULT_OK, and
 * finishes. onPause stops decoding and closes the camera; onResume reopens it at once if the
 * surface survived, or waits for surfaceCreated.
 */
package com.peltevo.yaobao;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.peltevo.yaobao.qrcode.camera.CameraManager;
import com.peltevo.yaobao.qrcode.decoding.CaptureActivityHandler;
import com.peltevo.yaobao.qrcode.decoding.DecodeFormatManager;
import com.peltevo.yaobao.qrcode.decoding.InactivityTimer;
import com.peltevo.yaobao.qrcode.view.ViewfinderView;
import com.peltevo.yaobao.view.CtDialog;

import java.io.IOException;
import java.util.Vector;

public class CaptureScanActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Extra key under which handleDecode puts the decoded text in the result Intent.
     */
    public static final String SCAN_RESULT = "result";

    /**
     * Message codes handled by mHandler on the main thread.
     */
    private static final int MSG_RE_INIT_LAYOUT = 1;
    private static final int MSG_RE_PREVIEW_AND_DECODE = 2;
    private static final int MSG_INIT_CAMERA = 3;
    private static final int MSG_INIT_DECODE_HANDLER = 4;
    private static final int MSG_INIT_CAMERA_ERR = 5;

    private ImageView mScaningLine;
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; onResume reads it to choose between
     * opening the camera now and waiting for the callback.
     */
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    protected InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private static final float BEEP_VOLUME = 0.10f;
    private boolean vibrate;
    private static final long VIBRATE_DURATION = 200L;
    private Context mContext;
    /**
     * Static so the static showBitmap can reach them without an instance; onDestroy sets imageView
     * back to null.
     */
    public static ImageView imageView;
    public static Bitmap preViewBitmap;
    private ImageView mFlashImg;
    private ImageView mQrScanHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_capture_scan);


        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        int height = metric.heightPixels;
        int width = metric.widthPixels;
        // Caps the camera frame at 23/36 of each screen dimension, assigned before
        // CameraManager.init runs; for example a 1080×1920 screen gives 690 and 1226 (integer
        // division drops the fraction).
        CameraManager.MAX_FRAME_WIDTH = width * 23 / 36;
        CameraManager.MAX_FRAME_HEIGHT = height * 23 / 36;

        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        mContext = this;

        // Adds a 400×400 image view on top of the layout and publishes it through the static
        // imageView so showBitmap can draw preViewBitmap into it.
        ImageView imget = new ImageView(this);
        this.addContentView(imget, new ViewGroup.LayoutParams(400, 400));
        imget.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView = imget;

        mFlashImg = (ImageView) findViewById(R.id.image_flash);
        mFlashImg.setOnClickListener(this);
        findViewById(R.id.qr_code_history).setOnClickListener(this);

        // Hides the flash toggle when CameraManager reports that this device has no flash.
        if (!CameraManager.get().isFlashSupported(this)) {
            mFlashImg.setVisibility(View.GONE);
        }

        mQrScanHistory = (ImageView) findViewById(R.id.qr_code_history);
        mQrScanHistory.setOnClickListener(this);

        TextView textTitle = (TextView) findViewById(R.id.text_title);
        TextView textTip = (TextView) findViewById(R.id.text_tip);

        String title = getString(R.string.qr_scan_title);
        // An "ext_title" extra replaces the default title, and the tip string is formatted with
        // whichever title ends up used.
        if (getIntent() != null && getIntent().hasExtra("ext_title")) {
            title = getIntent().getStringExtra("ext_title");
        }
        textTitle.setText(title);
        textTip.setText(getString(R.string.qr_scan_tip, title));

        initLayout();
    }

    /**
     * Positions the top tip, the flash-and-tip block and the scan line against the framing
     * rectangle, and starts the scan-line animation only when the camera is initialized. If there
     * is no rectangle or the camera is not ready yet, it posts MSG_RE_INIT_LAYOUT with a 100 ms
     * delay, so mHandler calls it again until both conditions hold.
     */
    private void initLayout() {
        // 扫描框区域
        Rect r = CameraManager.get().getFramingRect();
        // Falls back to the default framing rectangle when getFramingRect returns null.
        if (r == null) {
            r = CameraManager.get().getDefaultFramingRect();
        }
        if (r == null || !CameraManager.get().isCameraInitialized()) {
            mHandler.sendEmptyMessageDelayed(MSG_RE_INIT_LAYOUT, 100);
        }
        if (viewfinderView != null) {
            viewfinderView.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.back_icon).setOnClickListener(this);

        // 扫描框上面的提示
        TextView topTip = (TextView) findViewById(R.id.text_top_tip);
        topTip.setVisibility(View.VISIBLE);
        // Measuring with unspecified specs gives the view's natural height before any layout pass,
        // which the margin calculation below needs.
        topTip.measure(0, 0);
        int margin_top =  getResources().getDimensionPixelSize(R.dimen.qr_scan_normal_margin);
        FrameLayout.LayoutParams topLps = (FrameLayout.LayoutParams)topTip.getLayoutParams();
        // Puts the tip's bottom margin_top pixels above the frame: with r.top 400, margin 20 and
        // tip height 50, topMargin becomes 330.
        topLps.topMargin = r.top - margin_top - topTip.getMeasuredHeight();
        topTip.setLayoutParams(topLps);

        // 扫描框下面的提示和手电筒
        View flashAndTip = findViewById(R.id.flash_and_tip);
        flashAndTip.setVisibility(View.VISIBLE);
        flashAndTip.measure(0, 0);
        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams)flashAndTip.getLayoutParams();
        // Starts margin_top below the frame's bottom edge; using r.left for both side margins
        // matches the frame width when the frame is horizontally centered.
        lps.topMargin = margin_top + r.bottom;
        lps.leftMargin = r.left;
        lps.rightMargin = r.left;
        flashAndTip.setLayoutParams(lps);

        mScaningLine = (ImageView)findViewById(R.id.scaning_line);
        mScaningLine.setVisibility(View.VISIBLE);
        mScaningLine.measure(0, 0);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mScaningLine.getLayoutParams();
        lp.width = r.right - r.left;
        // Makes the line as wide as the frame and centers it vertically on the frame's top edge.
        lp.topMargin = r.top - (mScaningLine.getMeasuredHeight() / 2);
        lp.leftMargin = r.left;
        mScaningLine.setLayoutParams(lp);

        // 扫描线动画
        if (CameraManager.get().isCameraInitialized()) {
            // Slides the line down by the frame height, restarting from the top every 3 seconds
            // for as long as the view lives.
            TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, r.bottom - r.top);

            animation.setDuration(3000);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(Animation.INFINITE);
            mScaningLine.startAnimation(animation);
        }

    }

    /**
     * Dismisses any dialog already showing, then shows a new one that back cannot dismiss; its
     * only button calls confirmListener, passing mFlashImg as the view argument.
     */
    public void showConfirmDlg(String title, String msg, String positive, final View.OnClickListener confirmListener) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = new CtDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmListener.onClick(mFlashImg);
                    }
                })
                .create();

        mDialog.setCancelable(false);
        mDialog.show();
    }

    private Dialog mDialog;

    /**
     * Static; does nothing until both preViewBitmap and imageView have been set.
     */
    public static void showBitmap(){
        if (preViewBitmap != null && imageView != null) {
            imageView.setImageBitmap(preViewBitmap);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Cleared on every resume; the decode handler is then built with the QR formats set in
        // MSG_INIT_DECODE_HANDLER and a null character set.
        decodeFormats = null;
        characterSet = null;

        // The beep is turned off whenever the ringer is not in normal mode, for example silent or
        // vibrate. initBeepSound runs on every resume but builds the player only once.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;

        if (mContext == null) {
            mContext = this;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the decode handler before the camera driver is closed; clearing the field lets
        // MSG_INIT_DECODE_HANDLER build a fresh one after the next camera open.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // Removes pending layout retries so initLayout does not run after destruction, stops the
        // animation, releases the player and drops the static reference to this activity's image
        // view.
        inactivityTimer.shutdown();
        if (mHandler.hasMessages(MSG_RE_INIT_LAYOUT)) {
            mHandler.removeMessages(MSG_RE_INIT_LAYOUT);
        }
        viewfinderView.recycleBitmap();
        if (mScaningLine != null) {
            mScaningLine.clearAnimation();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        imageView = null;
        super.onDestroy();
    }

    /**
     * Opens the camera driver off the main thread. An IOException or RuntimeException from
     * openDriver sends MSG_INIT_CAMERA_ERR, which shows a dialog that finishes the activity;
     * success sends MSG_INIT_DECODE_HANDLER so the decode handler is built on the main thread.
     */
    private void initCamera(final SurfaceHolder surfaceHolder) {
        new Thread(){
            @Override
            public void run() {
                super.run();
                boolean success = true;
                try {
                    CameraManager.get().openDriver(surfaceHolder);
                } catch (IOException ioe) {
                    success = false;
                } catch (RuntimeException e) {
                    success = false;
                }

                if (!success) {
                    mHandler.sendEmptyMessage(MSG_INIT_CAMERA_ERR);
                } else {
                    mHandler.sendEmptyMessage(MSG_INIT_DECODE_HANDLER);
                }
            }
        }.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag stops a repeated surfaceCreated from opening the camera a second time while the
        // surface is still marked as present.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Returns null before the camera has opened and after onPause.
     */
    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();

    }

    /**
     * A valid barcode has been found, so give an indication of success and return
     * the result.
     *
     * @param rawResult
     *            The contents of the barcode.
     * @param barcode
     *            The decoded image
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        // Resets the inactivity timer and gives feedback; only rawResult's text is returned, and
        // the barcode bitmap is not used.
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();

        // 结果返回
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SCAN_RESULT, rawResult.getText());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void initBeepSound() {
        // Builds the player only once; if loading the raw resource fails, mediaPlayer ends up null
        // and playBeepSoundAndVibrate skips the sound.
        if (playBeep && mediaPlayer == null) {
            // Play the beep on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd( R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * Created at field initialization, so it is bound to the main thread's looper. Background work
     * posts here so that views, dialogs and the decode handler are only touched on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_RE_INIT_LAYOUT:
                    initLayout();
                    break;

                case MSG_INIT_CAMERA_ERR:
                    showConfirmDlg(getString(R.string.tip),
                            getString(R.string.open_camera_err),
                            getString(R.string.ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                    break;

                case MSG_INIT_DECODE_HANDLER:
                    // The null check keeps a repeated message from creating a second decode
                    // handler; decoding is limited to the QR formats, and characterSet is the null
                    // set in onResume.
                    if (handler == null) {
                        decodeFormats = new Vector<BarcodeFormat>();
                        decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);

                        handler = new CaptureActivityHandler(CaptureScanActivity.this, decodeFormats, characterSet);
                    }
                    break;

                case MSG_RE_PREVIEW_AND_DECODE:
                    restartPreviewAndDecode();
                    break;

                case MSG_INIT_CAMERA:
                    SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
                    SurfaceHolder surfaceHolder = surfaceView.getHolder();
                    initCamera(surfaceHolder);
                    break;

                default:

                    break;
            }
        }
    };

    /**
     * Rewinds after each play so the next start() plays the beep from the beginning.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    protected void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Asks the decode handler to restart the preview and decoding; does nothing while handler is
     * null, that is, before the camera opens or after onPause.
     */
    protected void restartPreviewAndDecode() {
        if (handler != null) {
            handler.sendEmptyMessage(R.id.restart_preview);
        }
    }

    /**
     * Goes through mHandler so the restart runs on the main thread after delayTime milliseconds,
     * and checks handler only at that moment.
     */
    protected void restartPreviewAndDecodeDelay(long delayTime) {
        mHandler.sendEmptyMessageDelayed(MSG_RE_PREVIEW_AND_DECODE, delayTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon:
                finish();
                break;

            case R.id.image_flash:
                // Compares the flash state before and after the toggle: the icon shows the real
                // state afterwards, and an unchanged state means the toggle failed.
                boolean before = CameraManager.get().isFlashLightOn();

                if (before) {
                    CameraManager.get().disableFlashLight();
                } else {
                    CameraManager.get().enableFlashLight();
                }

                boolean after = CameraManager.get().isFlashLightOn();
                if (after) {
                    mFlashImg.setImageResource(R.drawable.flash_on);
                } else {
                    mFlashImg.setImageResource(R.drawable.flash_off);
                }
                // Holds exactly when before equals after, meaning the flash state did not change.
                if ((before && after) || (!before && !after)){
                    Toast.makeText(this, R.string.qr_flash_error, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
