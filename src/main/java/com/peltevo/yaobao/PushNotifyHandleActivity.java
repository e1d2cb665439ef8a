/*
 * Activity opened by a notification click that finishes at once and, 200 ms later, sends the
 * notification's flag and params on as an ordered broadcast. Only receivers that hold the app's
 * ordered-broadcast permission receive it. The Handler message is still delivered after finish
 * because nothing removes it.
 */
package com.peltevo.yaobao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class PushNotifyHandleActivity extends Activity {

        private static final int MSG_SEND_BROADCAST = 1;

        private Handler mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                        case MSG_SEND_BROADCAST:
                                final Intent intent = new Intent("com.peltevo.yaobao.action.ACTION_NOTIFY_CLICKED_ORDERED");
                                // getIntent still returns the launching intent after finish, so
                                // the flag and params come from the notification click.
                                intent.putExtra("ext_notify_flag", getIntent().getStringExtra("ext_notify_flag"));
                                intent.putExtra("ext_notify_params", getIntent().getStringExtra("ext_notify_params"));
                                // Receivers run one after another in priority order, and only
                                // those holding this permission receive the broadcast.
                                sendOrderedBroadcast(intent, "com.peltevo.yaobao.permission.RECEIVE_ORDERED_BROADCAST");
                                break;
                        }
                }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Finishing first means no screen of this activity is shown; the queued message
                // then runs on the main thread.
                finish();
                mHandler.sendEmptyMessageDelayed(MSG_SEND_BROADCAST, 200);
        }
}
