/*
 * Each test starts the app and fetches the application's WifiManager. It sets Wi-Fi state or
 * granted permissions through Robolectric shadows and drives the WiFiScanner plug-in through
 * RunningApp. It then checks the answer or what the call left behind: the permission request the
 * activity made, log lines, or network suggestions registered with WifiManager.
 */
package com.evnetra.robeex.drone;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WiFiScannerTest {
    /**
     * The exact set requestPermission must ask for, in any order; grant gives all four at once.
     */
    private static final String[] ALIAS_PERMISSIONS =
            {ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};

    private RunningApp app;
    private WifiManager wifiManager;

    @Before
    public void start() throws InterruptedException {
        app = new RunningApp();
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void close() throws InterruptedException {
        app.close();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALIAS_PERMISSIONS);
    }

    /**
     * Fails with the whole answer unless it reports success, then returns its data, which
     * optJSONObject leaves null when absent.
     */
    private JSONObject data(String methodName, JSONObject options) throws Exception {
        JSONObject answer = app.call("WiFiScanner", methodName, options);
        assertTrue(String.valueOf(answer), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    @Test
    public void requestPermissionAsksTheSystemUnlessGranted() throws Exception {
        // Uses send rather than call because the answer only comes after the permission result is
        // delivered below, on this same thread, so call would wait out its timeout and return
        // null.
        String callbackId = app.send("WiFiScanner", "requestPermission", new JSONObject());
        ShadowActivity activity = shadowOf(app.controller.get());
        // The wait's result is ignored; assertNotNull below fails when no request was made within
        // 5 seconds.
        RunningApp.await(5_000, () -> activity.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertNotNull(request);
        // Set.of also throws on a duplicated permission, so a repeated entry fails the test too.
        assertEquals(Set.of(ALIAS_PERMISSIONS), Set.of(request.requestedPermissions));
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Delivers the refusal as Android would, with one denied result per requested permission,
        // which lets the pending call answer.
        app.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertFalse(app.answer(callbackId).getJSONObject("data").getBoolean("done"));

        grant();
        // Once all four are granted, a plain blocking call gets done true with no permission
        // result delivered.
        assertTrue(data("requestPermission", new JSONObject()).getBoolean("done"));
    }

    @Test
    public void scanGivesEachAccessPointsSsidAndBssidAtTheSameIndex() throws Exception {
        grant();
        shadowOf(wifiManager).setScanResults(List.of(
                scanResult("Robeex-1", "02:00:00:00:00:01"), scanResult("Home", "02:00:00:00:00:02")));
        JSONObject data = data("scanWiFi", new JSONObject());
        // Both arrays keep the order the scan results were set in, so index 0 pairs Robeex-1 with
        // its BSSID.
        assertEquals("[\"Robeex-1\",\"Home\"]", data.getJSONArray("networks").toString());
        assertEquals("[\"02:00:00:00:00:01\",\"02:00:00:00:00:02\"]", data.getJSONArray("macs").toString());

        // The receiver registered at start logs each scan result broadcast, once however often the
        // app came back to the foreground.
        app.controller.pause().stop().restart().resume();
        // Runs the tasks the lifecycle posted before the log is cleared, so only the broadcast's
        // lines are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        // Delivers the broadcast to registered receivers on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The 2 is the number of scan results set above.
        assertEquals(1, ShadowLog.getLogsForTag("WiFiScanner").stream().filter(log -> log.msg.equals("WiFi SSIDs: 2")).count());
    }

    private static ScanResult scanResult(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        return result;
    }

    @Test
    public void currentAccessPointIsTheConnectedSsid() throws Exception {
        grant();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Robeex-1");
        shadowOf(wifiManager).setConnectionInfo(info);
        // The expected value keeps the surrounding double quotes.
        assertEquals("\"Robeex-1\"", data("getCurrentWiFiAccessPoint", new JSONObject()).getString("currentSSID"));
    }

    @Test
    public void suggestOffersTheSsidAsWpa2AndWpa3() throws Exception {
        data("suggestWiFi", new JSONObject());
        // Without an ssid the call still succeeds but leaves no suggestion registered.
        assertTrue(wifiManager.getNetworkSuggestions().isEmpty());

        data("suggestWiFi", new JSONObject().put("ssid", "Robeex-1"));
        List<WifiNetworkSuggestion> suggestions = wifiManager.getNetworkSuggestions();
        // Two per ssid: index 0 carries WPA_PSK (WPA2) and index 1 carries SAE (WPA3).
        assertEquals(2, suggestions.size());
        for (WifiNetworkSuggestion suggestion : suggestions) {
            assertEquals("Robeex-1", suggestion.getSsid());
        }
        assertTrue(suggestions.get(0).getWifiConfiguration().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(suggestions.get(1).getWifiConfiguration().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.SAE));
    }
}
