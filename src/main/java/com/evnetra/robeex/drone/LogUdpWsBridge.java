/*
 * Capacitor plugin that relays log text from the drone to the app. Datagrams arriving on UDP port
 * 4546 are decoded as UTF-8 and broadcast as text frames on the bridge's loopback WebSocket, and
 * text the app sends there goes to the drone's port 4545. The bridge is created on a background
 * thread at plugin start and destroyed with the plugin, and getPort tells the app where to
 * connect.
 */
package com.evnetra.robeex.drone;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "LogUdpWsBridge")
public class LogUdpWsBridge extends Plugin {
    private static final String TAG = "LogUdpWsBridge";

    /**
     * Volatile since handleOnStart's thread writes it while getPort and handleOnDestroy read it on
     * other threads.
     */
    volatile UdpWsBridge bridge = null;
    UdpWsBridgeOptions udpWsBridgeOptions = new UdpWsBridgeOptions() {
        @Override
        public void udpRxTask(UdpWsBridge bridge) {
            String rxPacketStr;
            DatagramPacket rxPacket;

            try {
                while (true) {
                    // A fresh buffer is used for each datagram. Receive cuts off anything past
                    // 1440 bytes, and getLength bounds the decoded text.
                    byte[] buffer = new byte[UdpWsBridge.UDP_RX_BUFF_SIZE];
                    rxPacket = new DatagramPacket(
                            buffer, buffer.length
                    );
                    // No receive timeout is set by these options, so this blocks until a datagram
                    // arrives or the socket is closed.
                    bridge.udpSocket.receive(rxPacket);
                    bridge.updatePacketHealth();

                    rxPacketStr = new String(
                            buffer,
                            0,
                            rxPacket.getLength(),
                            StandardCharsets.UTF_8
                    );
                    Log.d(TAG, "ESP LOG: " + rxPacketStr);

                    if (bridge.server != null) {
                        bridge.server.broadcast(rxPacketStr);
                    }
                }
            } catch (SocketTimeoutException e) {
                // Any receive failure, including the socket closing in destroy, ends the loop and
                // with it the receive thread.
                Log.e(TAG, "socket timeout: ", e);
            } catch (IOException e) {
                Log.e(TAG, "unknown error: ", e);
            }
        }

        @Override
        public void setUdpSocketOptions(UdpWsBridge bridge) {
            if (bridge.udpSocket == null) return;
            try {
                bridge.udpSocket.setReuseAddress(true);
                // Broadcast permission allows sends when the destination is a broadcast address.
                bridge.udpSocket.setBroadcast(true);
            } catch (Exception e) {
                Log.e(TAG, "set socket options" + e);
            }
        }
    };

    @PluginMethod
    public void getPort(PluginCall call) {
        Log.i(TAG, "start bridge");
        // Rejects until the background thread in handleOnStart has the WebSocket server bound.
        if (bridge == null || !bridge.isListening()) {
            call.reject("bridge not started");
            return;
        }

        JSObject ret = new JSObject();
        ret.put("port", bridge.getWebsocketPort());

        Log.i(TAG, "Websocket server is listening on ws://localhost:" + bridge.server.getPort());
        call.resolve(ret);
    }

    private void sendStreamCmd(String cmd) {
        Log.i(TAG, "send cmd: " + cmd);

        // Returns without sending once destroy has closed and nulled the socket, and send failures
        // are only logged.
        if (bridge.udpSocket == null) return;
        if (bridge.udpSocket.isClosed()) return;

        try {
            DatagramPacket txPkt = new DatagramPacket(
                    cmd.getBytes(), cmd.length(), bridge.udpDest
            );

            bridge.udpSocket.send(txPkt);

            Log.i(TAG, "send cmd: " + cmd + " : done");
        } catch (Exception e) {
            Log.e(TAG, "send stream cmd [" + cmd + "] failed" + e);
        }
    }

    // starts the udp bridge server
    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        Log.i(TAG, "handleOnStart");

        // Runs on a new thread so binding the sockets does not hold up the plugin's start. A bind
        // failure is only logged and leaves bridge unset, so getPort keeps rejecting.
        new Thread(() -> {
            try {
                this.bridge = new UdpWsBridge(
                        "LOG",
                        WebsocketMode.String,
                        new InetSocketAddress("0.0.0.0", 4546),
                        new InetSocketAddress(UdpWsBridge.DRONE_HOST, 4545),
                        udpWsBridgeOptions
                );
                this.bridge.start();
            } catch (Exception e) {
                Log.e(TAG, "create bridge" + e);
            }
        }).start();
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        Log.w(TAG, "handleOnDestroy");
        // Read once into a local, so the null check and destroy act on the same bridge.
        UdpWsBridge bridge = this.bridge;
        if (bridge != null) {
            bridge.destroy();
        }
    }
}
