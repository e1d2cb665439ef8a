// Stand-in for the Baidu location SDK (com.baidu.location): not served by any registry.
// Options for LocationClient; the stand-in uses the scan span and whether an address is wanted,
// and accepts the other settings the app makes.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    int mScanSpan = 0;
    boolean mIsNeedAddress = false;

    /** Milliseconds between requests while started; below 1000 the client locates once. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    /** Whether results carry a reverse-geocoded address (district). */
    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }

    // Accepted: the stand-in reads the network location as is, in the device's coordinates.
    public void setLocationMode(LocationMode mode) {
    }

    /**
     * The coordinate type is ignored, so results stay in the device's coordinates; the SDK
     * converts them to the requested type.
     */
    public void setCoorType(String coorType) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setLocationNotify(boolean notify) {
    }

    public void setIsNeedLocationDescribe(boolean need) {
    }

    public void setIsNeedLocationPoiList(boolean need) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setEnableSimulateGps(boolean enable) {
    }
}
