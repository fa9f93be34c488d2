/*
 * Registers the app's four Capacitor plugins before super.onCreate, so the Capacitor bridge built
 * there includes them.
 */
package com.evnetra.robeex.drone;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    this.registerPlugin(LiveStreamUDP.class);
    this.registerPlugin(RcUdpWsBridge.class);
    this.registerPlugin(LogUdpWsBridge.class);
    this.registerPlugin(WiFiScanner.class);

    super.onCreate(savedInstanceState);
  }
}
