// Stand-in for the Baidu location SDK (com.baidu.location): not served by any registry.
// The callback LocationClient calls on the main thread with each location it finds.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
