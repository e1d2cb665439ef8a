// Stand-in for the Baidu ad SDK (com.baidu.mobads): not served by any registry.
// The SDK's ad landing screen; with no ads there is nothing to show, so it closes at once.
package com.baidu.mobads;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
