/*
 * Builds an AppWSServer and runs it on its own thread. The thread is kept in wsServerThread so the
 * bridge monitor can check that it is alive.
 */
package com.evnetra.robeex.drone;

import android.util.Log;

public class WebSocketFactory {

    public static final String TAG = "WebSocketFactory";
    public Thread wsServerThread = null;

    public WebSocketFactory() {
    }

    /**
     * Returns the server before it has bound, and returns null if building it fails.
     */
    public AppWSServer create() {
        Log.i(TAG, "create");
        try {

            AppWSServer wsServer = new AppWSServer();
            this.wsServerThread = new Thread(() -> {
                Log.i(TAG, "running ws server");
                try {
                    // run binds the port and serves until the server is stopped, so this thread
                    // lives as long as the server.
                    wsServer.run();
                } catch (Exception e) {
                    Log.e(TAG, "error when running ws server: " + e);
                }
            });

            this.wsServerThread.start();

            return wsServer;
        } catch (Exception e) {
            Log.e(TAG, "create ws server" + e);
            return null;
        }
    }

}
