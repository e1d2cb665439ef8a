// Stand-in for the Baidu ad SDK (com.baidu.mobads): not served by any registry.
// A banner that never gets an ad: an empty view that takes no room.
package com.baidu.mobads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, String placeId) {
        super(context);
        setVisibility(GONE);
        Log.d("AdView", "no ad for place " + placeId);
    }

    public void destroy() {
    }
}
