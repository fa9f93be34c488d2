/*
 * Capacitor plugin that relays a drone's camera images from UDP to the app's loopback WebSocket.
 * On start it builds a UdpWsBridge on UDP port 1234 in a background thread, and runStream then
 * sends "start" to the drone and hands the app the WebSocket port. Its receive loop rebuilds each
 * image from a run of datagrams, checks it against a trailing checksum datagram and broadcasts
 * valid images to clients. On destroy it sends "stop" and tears the bridge down.
 */
package com.evnetra.robeex.drone;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

@CapacitorPlugin(name = "LiveStreamUDP")
public class LiveStreamUDP extends Plugin {

    static final String TAG = "LiveStreamUDP";
    static final int STREAM_PORT = 1234;
    static final String START_STRING = "start";
    static final String STOP_STRING = "stop";

    /**
     * Volatile because handleOnStart's thread writes it while plugin calls and handleOnDestroy
     * read it on other threads.
     */
    volatile UdpWsBridge bridge = null;
    UdpWsBridgeOptions udpWsBridgeOptions = new UdpWsBridgeOptions() {
        @Override
        public void udpRxTask(UdpWsBridge bridge) {
            try {
                // After 2500 ms without a datagram, receive stops waiting. A chunk that timed out
                // adds nothing to the image: the loop waits for it again.
                bridge.udpSocket.setSoTimeout(2500);

                // Each pass assembles one image from chunks of up to 1324 bytes (1024 + 300).
                // Example: datagrams of 1324, 1324 and 352 bytes end the do loop with imageLen
                // 3000. An image whose size is an exact multiple of 1324 needs a following shorter
                // or empty datagram to end it.
                while (true) {
                    final int IMAGE_MAX_SIZE = 80_000;
                    final int IMAGE_COMPRESSED = 1024;
                    byte[] imageData = new byte[IMAGE_MAX_SIZE];
                    int imageLen = 0;
                    byte[] rxImage = new byte[IMAGE_COMPRESSED + 300];
                    int imageCheckSum = 0;
                    boolean imageValid = true;

                    DatagramPacket rxImagePacket = new DatagramPacket(
                            rxImage, rxImage.length
                    );

                    // a full-size packet means more image data follows
                    do {
                        try {
                            bridge.udpSocket.receive(rxImagePacket);
                            bridge.updatePacketHealth();
                        } catch (SocketTimeoutException e) {
                            Log.w(TAG, "Timeout on image packet: " + e);
                            continue;
                        }
                        // The checksum covers only the first byte of each chunk, summed as signed
                        // values. Example: first bytes 0x7F and 0x05 sum to 132, whose low byte
                        // 0x84 is what the checksum datagram's first byte must be.
                        imageCheckSum += rxImage[0];

                        // 80,000 bytes holds 60 full chunks plus 560 bytes. A larger image is
                        // dropped, and its checksum datagram is not read.
                        if ((imageLen + rxImagePacket.getLength()) > imageData.length) {
                            imageValid = false;
                            break;
                        }

                        if (rxImagePacket.getLength() >= 0)
                            System.arraycopy(
                                    rxImage, 0,
                                    imageData, imageLen,
                                    rxImagePacket.getLength()
                            );
                        imageLen += rxImagePacket.getLength();

                    } while (rxImagePacket.getLength() == rxImage.length);

                    // The next datagram is the checksum, and only its first byte is compared.
                    if (imageValid) {
                        try {
                            bridge.udpSocket.receive(rxImagePacket);
                            bridge.updatePacketHealth();
                        } catch (SocketTimeoutException e) {
                            Log.w(TAG, "Timeout on checksum packet: " + e);
                            imageValid = false;
                        }

                        // The cast keeps only the low 8 bits of the running sum, to match the
                        // signed byte received. Without a checksum datagram the image is dropped.
                        imageValid = imageValid && (byte) imageCheckSum == rxImage[0];
                    }

                    // The image is copied to an array of exactly imageLen bytes because broadcast
                    // sends the whole array, as a binary frame, to every connected client. Images
                    // are skipped while the server is null.
                    if (imageValid && bridge.server != null) {
                        byte[] finalImage = new byte[imageLen];
                        System.arraycopy(imageData, 0, finalImage, 0, imageLen);
                        bridge.server.broadcast(finalImage);
                    }
                }
            } catch (Exception e) {
                // Any failure other than a timeout, such as receive on the socket that destroy
                // closed, ends the receive task.
                Log.e(TAG, "UDP Task closed with error: ", e);
            }
        }

        @Override
        public void setUdpSocketOptions(UdpWsBridge bridge) {
            // Runs from the UdpWsBridge constructor right after the socket is bound, before
            // udpRxTask sets the same timeout again.
            if (bridge.udpSocket == null) return;
            try {
                bridge.udpSocket.setReuseAddress(true);
                bridge.udpSocket.setSoTimeout(2500);
            } catch (Exception e) {
                Log.e(TAG, "set socket options" + e);
            }
        }
    };

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        Log.w(TAG, "handleOnDestroy");

        // Runs on its own thread to keep network work off the caller's thread. "stop" is sent
        // three times since UDP may lose a datagram. It is sent before destroy because after
        // destroy sendStreamCmd finds no socket and returns.
        new Thread(() -> {
            try {
                for (int i = 0; i < 3; i++) {
                    sendStreamCmd(STOP_STRING);
                }

                Log.i(TAG, "sending stop packet done");

                bridge.destroy();
            } catch (Exception e) {
                Log.e(TAG, "sending stop packet" + e);
            }
        }).start();

    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        Log.i(TAG, "handleOnStart");

        // Binding the UDP socket and starting the WebSocket server happen on a background thread,
        // so handleOnStart returns at once.
        new Thread(() -> {
            try {
                bridge = new UdpWsBridge(
                        "Live",
                        WebsocketMode.String,
                        new InetSocketAddress("0.0.0.0", STREAM_PORT),
                        new InetSocketAddress(UdpWsBridge.DRONE_HOST, STREAM_PORT),
                        udpWsBridgeOptions
                );

            } catch (Exception e) {
                // On a later start the ports are still the running bridge's, which stays as it is.
                Log.e(TAG, "create bridge: " + e);
                return;
            }

            try {
                bridge.setDebug(false);
                bridge.start();

            } catch (Exception e) {
                Log.e(TAG, "start bridge: " + e);
            }
        }).start();

    }

    private void sendStreamCmd(String cmd) {
        Log.i(TAG, "send cmd: " + cmd);

        // Returns without sending once destroy has closed and nulled the socket, and send failures
        // are only logged. The length given is cmd.length(), which equals the byte count for the
        // ASCII "start" and "stop".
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

    @PluginMethod
    public void runStream(PluginCall call) {
        Log.i(TAG, "run stream");
        // Until handleOnStart's thread has the bridge listening, or when it failed, the call is
        // rejected.
        if (bridge == null || !bridge.isListening()) {
            call.reject("bridge not started");
            return;
        }
        // Asks the drone to begin the stream, then resolves with the loopback WebSocket port under
        // "port".
        sendStreamCmd(START_STRING);
        JSObject ret = new JSObject();
        ret.put("port", bridge.getWebsocketPort());

        Log.i(TAG, "Websocket server is listening on ws://localhost:" + bridge.getWebsocketPort());
        call.resolve(ret);
    }

}
