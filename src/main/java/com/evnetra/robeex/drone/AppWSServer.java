/*
 * WebSocket server on the loopback interface that each UDP bridge uses to reach the app's web
 * layer. Text frames from any client go to the one registered WebSocketCallback, and binary frames
 * are only logged. isConnected is a flag set by the latest open, close or error event, not a count
 * of clients, so one client closing clears it even while others stay connected.
 */
package com.evnetra.robeex.drone;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class AppWSServer extends WebSocketServer {
    static final String TAG = "AppWSServer";
    private boolean isConnected = false;
    private boolean needsRetry = false;

    private WebSocketCallback callback = null;

    public AppWSServer() throws UnknownHostException {
        // Port 0 lets the system pick a free port. getPort reports the real port once the server
        // is bound, and that is what UdpWsBridge.isListening checks.
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Log.i(TAG, "new connection !!");
        Log.i(TAG, "new connection to " + conn.getRemoteSocketAddress());
        isConnected = true;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Log.w(TAG, "closed " + conn.getRemoteSocketAddress() + " with exit code " + code + " additional info: " + reason);
        isConnected = false;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Log.i(TAG, "received message from " + conn.getRemoteSocketAddress() + ": " + message);

        // The field is read into a local once, so the null check and the call use the same
        // callback even if setCallback runs in between. With no callback set, the message is
        // dropped.
        WebSocketCallback callback = this.callback;
        if (callback != null) {
            callback.handle(message);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Log.i(TAG, "received ByteBuffer from " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.e(TAG, "an error occurred on connection: " + ex);

        if (conn != null) {
            Log.e(TAG, "conn: " + conn.getRemoteSocketAddress());
        }

        isConnected = false;
    }

    @Override
    public void onStart() {
        Log.i(TAG, "server " + this.getPort() + " started successfully");

        // Disables Nagle batching on client connections so small frames are sent at once.
        this.setTcpNoDelay(true);
    }

    public boolean isConnected() {
        return isConnected;
    }


    public void setCallback(WebSocketCallback callback) {
        this.callback = callback;
    }
}
