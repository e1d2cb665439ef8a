// Stand-in for the Baidu location SDK (com.baidu.location): not served by any registry.
// One located result: the device's fix (android.location.Location) and its reverse-geocoded
// address (android.location.Address, null when the Geocoder gave none), as LocationClient fills it.
package com.baidu.location;

import android.location.Address;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final int mLocType;
    private final Location mLocation;
    private final Address mAddress;

    /**
     * Package-private, so only this package can build one, unlike Baidu's BDLocation, which has a
     * public constructor and setters.
     */
    BDLocation(int locType, Location location, Address address) {
        mLocType = locType;
        mLocation = location;
        mAddress = address;
    }

    public int getLocType() {
        return mLocType;
    }

    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(mLocation.getTime()));
    }

    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }

    public float getRadius() {
        return mLocation.getAccuracy();
    }

    public float getSpeed() {
        return mLocation.getSpeed();
    }

    public float getDirection() {
        return mLocation.getBearing();
    }

    /** Satellites in use; the fix's "satellites" extra when the provider gave one, else 0. */
    public int getSatelliteNumber() {
        return mLocation.getExtras() == null ? 0 : mLocation.getExtras().getInt("satellites");
    }

    /** The carrier is not known to this stand-in: 0 (unknown). */
    public int getOperators() {
        return 0;
    }

    /** First address line, null without an address. */
    public String getAddrStr() {
        return mAddress == null ? null : mAddress.getAddressLine(0);
    }

    /** The district: the address's subLocality, else its locality; null without an address. */
    public String getDistrict() {
        if (mAddress == null) {
            return null;
        }
        return mAddress.getSubLocality() != null ? mAddress.getSubLocality() : mAddress.getLocality();
    }
}
