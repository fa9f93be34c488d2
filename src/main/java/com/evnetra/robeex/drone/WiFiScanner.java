/*
 * Exposes Wi-Fi functions to a Capacitor web layer as a plugin: listing nearby networks with their
 * BSSIDs, reading the connected SSID, and offering an SSID to the system as a network suggestion.
 * The scan and current-network plugin methods check the location-based permission alias first.
 * They then either run the matching underscore helper or ask for permission, and in that case
 * wifiPermCallback answers the call with only a done flag. A broadcast receiver, registered in
 * handleOnStart and removed in handleOnStop, logs each scan-results event. getWiFiIp is a static
 * helper that turns the DHCP address into an InetAddress.
 */
package com.evnetra.robeex.drone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONArray;

/**
 * Declares two permission groups under separate aliases; every permission check in this class goes
 * through WIFI_SCAN_PERM_ALIAS, and connectWifiPermCallback checks
 * WIFI_SCANNER_PERMS.CONNECT_TO_WIFI.
 */
@CapacitorPlugin(
    name = "WiFiScanner",
    permissions = {
        @Permission(
            strings = {
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            },
            alias = WiFiScanner.WIFI_SCAN_PERM_ALIAS
        ),
        @Permission(
            strings = {
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                // required for Android 13 and higher
                Manifest.permission.NEARBY_WIFI_DEVICES,
                // For Android 12 and lower
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            },
            alias = WIFI_SCANNER_PERMS.SCAN_WIFI_USING_NEARBY_DEVICES
        ),
    }
)
public class WiFiScanner extends Plugin {
    final static String TAG = "WiFiScanner";
    // The alias that requestPermission, scanWiFi, getCurrentWiFiAccessPoint and wifiPermCallback
    // all check, so changing it changes which permission group gates them.
    final static String WIFI_SCAN_PERM_ALIAS = WIFI_SCANNER_PERMS.SCAN_WIFI_USING_LOCATION;
    final static String PERMISSION_FAILED = "PERMISSION_FAILED";
    final static String PERMISSION_DONE = "PERMISSION_DONE";

    // Reads the device address from DhcpInfo, which holds it as an int with the first octet in the
    // lowest byte.
    static InetAddress getWiFiIp(Context ctx) throws IOException {
        // get the device ip address
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm.getDhcpInfo();
        int ipAddress = dhcp.ipAddress;
        // ByteBuffer defaults to big-endian, so putInt writes the lowest byte last; for example,
        // the int 0x0100A8C0 is stored as 01 00 A8 C0.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(ipAddress);
        /* this addressing must be reversed because Android uses reverse ipAddressing */
        for (int i = 0; i < 2; ++i) {
            byte tmp = bb.get(i);
            bb.put(i, bb.get(3-i));
            bb.put(3-i, tmp);
        }
        return InetAddress.getByAddress(bb.array());
    }


    // Stays null until handleOnStart runs; handleOnStop passes it to unregisterReceiver.
    BroadcastReceiver wifiScanReceiver = null;

    // Runs on every plugin start and registers a new receiver each time, which handleOnStop
    // unregisters; the receiver only logs and never resolves a plugin call.
    @Override
    protected void handleOnStart() {            // augment onStart
        super.handleOnStart();

        WifiManager wifiManager =
                (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        wifiScanReceiver = new BroadcastReceiver() {
            @SuppressLint("MissingPermission")
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean success = false;
                // Below Android M the extra is not read, so success stays false and "Failed to
                // scan" is logged even when results arrive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    success = intent.getBooleanExtra(
                            WifiManager.EXTRA_RESULTS_UPDATED, false);
                }
                Log.i(TAG, String.format("WiFi Scan Event: %b", success));
                try {
                    // Captures the WifiManager from handleOnStart; a missing permission throws
                    // SecurityException, which is only logged here.
                    List<ScanResult> results = wifiManager.getScanResults();
                    Log.i(TAG, String.format("WiFi SSIDs: %d", results.size()));
                    for (int i = 0; i < results.size(); ++i) {
                        Log.i(TAG, String.format("[%3d]- %s", i, results.get(i).SSID));
                    }
                }
                catch (SecurityException ex) {
                    Log.e(TAG, ex.toString());
                }
                if (!success) {
                    // scan failure handling
                    Log.e(TAG, "Failed to scan");
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getContext().registerReceiver(wifiScanReceiver, intentFilter);
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        // Relies on handleOnStart having registered this same receiver instance.
        getContext().unregisterReceiver(wifiScanReceiver);
    }

    // Offers the call's ssid to the system through _suggestWiFi, then resolves with an empty
    // payload.
    @PluginMethod
    public void suggestWiFi(PluginCall call) {
        _suggestWiFi(call);
        call.resolve();
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // When the permission is already granted, resolves at once with done true and skips the
        // prompt.
        if (getPermissionState(WIFI_SCAN_PERM_ALIAS) == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("done", true));
            return;
        }
        requestPermissionForAlias(WIFI_SCAN_PERM_ALIAS, call, "wifiPermCallback");
    }

        @PluginMethod
        public void scanWiFi(PluginCall call) {
        // Without permission, the call is resolved by wifiPermCallback with only a done flag, not
        // with networks, so the caller has to call scanWiFi again.
        if (getPermissionState(WIFI_SCAN_PERM_ALIAS) != PermissionState.GRANTED) {
            requestPermissionForAlias(WIFI_SCAN_PERM_ALIAS, call, "wifiPermCallback");
        } else {
            _scanWiFi(call);
        }
    }

    @PluginMethod
    public void getCurrentWiFiAccessPoint(PluginCall call) {
        if (getPermissionState(WIFI_SCAN_PERM_ALIAS) != PermissionState.GRANTED) {
            // As in scanWiFi, a missing permission means this call gets a done flag instead of the
            // SSID.
            requestPermissionForAlias(WIFI_SCAN_PERM_ALIAS, call, "wifiPermCallback");
        } else {
            _getCurrentWiFiAccessPoint(call);
        }
    }

    public void _suggestWiFi(PluginCall call) {
        WifiManager wifiManager =
                (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        String ssid = call.getString("ssid");
        // A missing ssid returns without suggesting anything; suggestWiFi still resolves the call.
        if (ssid == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Builds two suggestions for the same SSID, one WPA2 and one WPA3, so the system
                // can join either kind of network.
                final WifiNetworkSuggestion suggestion1 =
                        new WifiNetworkSuggestion.Builder()
                                .setSsid(ssid)
                                .setWpa2Passphrase("1234567890")
                                .build();
                final WifiNetworkSuggestion suggestion2 =
                        new WifiNetworkSuggestion.Builder()
                                .setSsid(ssid)
                                .setWpa3Passphrase("1234567890")
                                .build();

                final List<WifiNetworkSuggestion> suggestionsList = List.of(suggestion1, suggestion2);
                wifiManager.addNetworkSuggestions(suggestionsList);
            }
            catch (Exception ex) {
                // Exceptions are logged and swallowed, so the caller cannot tell from the resolved
                // call whether the suggestion was added.
                Log.e(TAG, "Failed to suggest wifi:" + ex);
            }
        } else {
            Log.w(TAG, "_suggest Wifi is not available");
        }
    }

    public void _scanWiFi(PluginCall call) {
        WifiManager wifiManager =
                (WifiManager) getContext().getApplicationContext()
                                          .getSystemService(Context.WIFI_SERVICE);
        // startScan only starts an asynchronous scan, and its result is only logged;
        // getScanResults below returns the latest cached list, which can predate this scan.
        boolean success = wifiManager.startScan();
        if (!success) {
            Log.e(TAG, "Failed to scan on click");
        }
        try {
            @SuppressLint("MissingPermission")
            List<ScanResult> results = wifiManager.getScanResults();
            // The two arrays are filled in step, so index i in networks and in macs describes the
            // same ScanResult.
            JSONArray arraySSID = new JSONArray();
            JSONArray arrayMAC = new JSONArray();
            for (ScanResult result : results) {
                arraySSID.put(result.SSID);
                arrayMAC.put(result.BSSID);
            }
            call.resolve(new JSObject()
                         .put("networks", arraySSID)
                         .put("macs", arrayMAC));
        }
        catch (SecurityException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    public void _getCurrentWiFiAccessPoint(PluginCall call) {
        WifiManager wifiManager =
                (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        // The SSID is passed on as WifiInfo returns it, so it may be wrapped in double quotes.
        String currentSSID = wifiManager.getConnectionInfo().getSSID();
        Log.i(TAG, "current ssid: " + currentSSID);
        call.resolve(new JSObject()
                .put("currentSSID", currentSSID));
    }

    @SuppressLint("MissingPermission")
    @PermissionCallback
    private void wifiPermCallback(PluginCall call) {
        // Resolves in both cases and never rejects; done tells the caller whether the alias was
        // granted.
        if (getPermissionState(WIFI_SCAN_PERM_ALIAS) == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("done", true));
        }
        else {
            call.resolve(new JSObject().put("done", false));
        }
    }

    @PermissionCallback
    private void connectWifiPermCallback(PluginCall call) {
        // Unlike wifiPermCallback, a grant goes straight on to a scan, and a refusal rejects with
        // PERMISSION_FAILED.
        if (getPermissionState(WIFI_SCANNER_PERMS.CONNECT_TO_WIFI) == PermissionState.GRANTED) {
            _scanWiFi(call);
        } else {
            call.reject(PERMISSION_FAILED);
        }
    }

}
