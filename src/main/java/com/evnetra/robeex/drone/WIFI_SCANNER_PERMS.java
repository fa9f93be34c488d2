/*
 * String keys naming three permission groups: Wi-Fi scanning via location, via nearby devices, and
 * connecting to Wi-Fi.
 */
package com.evnetra.robeex.drone;

class WIFI_SCANNER_PERMS {

    public static final String SCAN_WIFI_USING_LOCATION = "SCAN_WIFI_USING_LOCATION";
    public static final String SCAN_WIFI_USING_NEARBY_DEVICES = "SCAN_WIFI_USING_NEARBY_DEVICES";
    public static final String CONNECT_TO_WIFI = "CONNECT_TO_WIFI";
}
