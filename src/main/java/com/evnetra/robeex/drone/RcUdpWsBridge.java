/*
 * Capacitor plugin that pairs local UDP port 8585 with a loopback WebSocket for exchanging text
 * with the drone's port 8585. Text from the app is sent as UTF-8 datagrams, and each datagram
 * received is decoded as UTF-8 and broadcast as a text frame. Like the log plugin, it builds the
 * bridge on a background thread at start and destroys it with the plugin.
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

@CapacitorPlugin(name = "RcUdpWsBridge")
public class RcUdpWsBridge extends Plugin {
    private static final String TAG = "RcUdpWsBridge";

    /**
     * Volatile because handleOnStart's thread writes it, while startBridge and handleOnDestroy
     * read it.
     */
    volatile UdpWsBridge bridge = null;
    UdpWsBridgeOptions udpWsBridgeOptions = new UdpWsBridgeOptions() {
        @Override
        public void udpRxTask(UdpWsBridge bridge) {
            byte[] buffer;
            String rxPacketStr;
            DatagramPacket rxPacket;

            try {
                while (true) {
                    buffer = new byte[UdpWsBridge.UDP_RX_BUFF_SIZE];

                    rxPacket = new DatagramPacket(
                            buffer, buffer.length
                    );
                    // Blocks with no timeout set. Any failure, including the socket closing in
                    // destroy, ends the loop and the receive thread.
                    bridge.udpSocket.receive(rxPacket);
                    bridge.updatePacketHealth();

                    rxPacketStr = new String(
                            buffer,
                            0,
                            rxPacket.getLength(),
                            StandardCharsets.UTF_8
                    );

                    if (bridge.server != null) {
                        bridge.server.broadcast(rxPacketStr);
                    }
                }

            } catch (SocketTimeoutException e) {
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
    public void startBridge(PluginCall call) {
        Log.i(TAG, "start bridge");
        if (bridge == null || !bridge.isListening()) {
            call.reject("bridge not started");
            return;
        }

        JSObject ret = new JSObject();
        ret.put("port", bridge.getWebsocketPort());

        Log.i(TAG, "Websocket server is listening on ws://localhost:" + bridge.server.getPort());
        call.resolve(ret);
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        Log.i(TAG, "handleOnStart");

        // Building the bridge binds UDP port 8585 and can fail if the port is taken. The failure
        // is only logged, and startBridge keeps rejecting.
        new Thread(()->{
            try {
                this.bridge = new UdpWsBridge("RC",
                        WebsocketMode.String,
                        new InetSocketAddress("0.0.0.0", 8585),
                        new InetSocketAddress(UdpWsBridge.DRONE_HOST, 8585),
                        udpWsBridgeOptions
                );
                this.bridge.setDebug(false);
                this.bridge.start();
            }catch (Exception e){
                Log.e(TAG, "create bridge" + e);
            }
        }).start();
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        Log.w(TAG, "handleOnDestroy");
        // Local copy, so the check and destroy use the same bridge.
        UdpWsBridge bridge = this.bridge;
        if(bridge != null){
            bridge.destroy();
        }
    }
}
