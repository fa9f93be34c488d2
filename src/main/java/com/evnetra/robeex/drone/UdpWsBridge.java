/*
 * Joins one UDP socket to one loopback WebSocket server so the app's web layer can exchange data
 * with the drone over UDP. The constructor binds the socket and lets the options configure it.
 * start then creates the server and three threads: one registers the callback that sends each
 * client text message as a UTF-8 datagram to udpDest, one runs the options' receive loop, and one
 * monitors the other two. The fields are package-visible so the plugins' receive loops can use
 * udpSocket, server and updatePacketHealth directly.
 */
package com.evnetra.robeex.drone;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class UdpWsBridge {

    public String TAG = "UdpWsBridge";
    private boolean debug = false;

    AppWSServer server = null;
    WebSocketFactory wsFactory = new WebSocketFactory();

    Thread currentWsRxTask = null;
    Thread currentUdpRxTask = null;

    InetSocketAddress udpDest = null;
    DatagramSocket udpSocket;
    /**
     * Time in milliseconds of the latest received datagram, starting at construction.
     * updatePacketHealth and the monitor measure gaps from it.
     */
    long gotLastPacketAt = System.currentTimeMillis();
    /**
     * Gap in milliseconds above which a delay is logged, and only when debug is on.
     */
    final long MAX_PACKET_DELAY = 100;

    WebsocketMode wsMode;
    UdpWsBridgeOptions opts;

    /**
     * Receive buffer size used by the log and RC receive loops. Longer datagrams are cut to this
     * length.
     */
    public static final int UDP_RX_BUFF_SIZE = 1440;

    /** The drone's address; the system property drone.host points the bridges elsewhere. */
    public static final String DRONE_HOST = System.getProperty("drone.host", "172.168.1.128");

    public UdpWsBridge(
            String bridgeName,
            WebsocketMode wsMode,
            InetSocketAddress udpSrc,
            InetSocketAddress udpDest,
            UdpWsBridgeOptions opts) throws SocketException {
        this.TAG += "-" + bridgeName;
        this.udpDest = udpDest;
        this.wsMode = wsMode;
        this.opts = opts;

        createUdpSocket(udpSrc);

    }

    /**
     * Receive loops call this after each datagram. Example: datagrams at 1000 and 1250 ms give a
     * diff of 250, which is above 100, so the gap is logged when debug is on.
     */
    public void updatePacketHealth() {
        long current = System.currentTimeMillis();
        long diff = (current - gotLastPacketAt);
        gotLastPacketAt = current;
        if (diff > MAX_PACKET_DELAY && debug) {
            Log.e(
                    TAG,
                    "packet was received with " + diff + " ms delay, (max delay = " + MAX_PACKET_DELAY + " ms)"
            );
        }

    }

    private void createUdpSocket(InetSocketAddress udpSrc) throws SocketException {

        if (udpSocket != null) {
            udpSocket.close();
        }

        // Throws SocketException when the port is already taken, and the constructor passes it to
        // its caller. Options are applied only after a successful bind.
        udpSocket = new DatagramSocket(
                udpSrc.getPort(),
                udpSrc.getAddress()
        );

        opts.setUdpSocketOptions(this);
    }

    public void resolveHosts() {
        Log.w(this.TAG, "Ignore resolve host");
    }

    protected void start() {
        Log.i(this.TAG, "start");
        // The server must exist before startWsRxTask, whose thread registers the callback on it.
        this.server = wsFactory.create();

        this.startWsRxTask();
        this.startUdpRxTask();
        this.startMonitorTask();
    }

    /**
     * Nulls the fields so later sends see the socket as gone. Closing the socket makes a blocked
     * receive throw, which ends the receive task, and the monitor ends with the socket.
     */
    protected void destroy() {
        Log.w(this.TAG, "destroy");
        try {
            if (server != null) {
                server.stop();
                server = null;
            }

            if (udpSocket != null && !udpSocket.isClosed()) {
                udpSocket.close();
                udpSocket = null;
            }

        } catch (Exception e) {
            Log.e(this.TAG, "error on destroy: " + e);
        }
    }

    /** True from the moment start's WebSocket server is bound until destroy. */
    public boolean isListening() {
        // Local copy, so the null check and getPort use the same server.
        AppWSServer server = this.server;
        return server != null && server.getPort() > 0;
    }

    public int getWebsocketPort() {
        // Precondition: isListening is true, as the plugins check, because server is null before
        // start and after destroy.
        return this.server.getPort();
    }

    private void startWsRxTask() {
        Log.i(this.TAG, "create ws-rx task");
        if (this.currentWsRxTask != null) {
            Log.w("WsRxTask", "UdpRx Already exist");
            return;
        }

        // This thread only registers the callback and then ends. The callback runs on the server's
        // thread for each text message, and messages that arrive before registration are logged
        // but not forwarded.
        this.currentWsRxTask = new Thread(() -> {
            this.server.setCallback((message) -> {
                // Drops the message once destroy has nulled or closed the socket.
                if (udpSocket == null ||
                        udpSocket.isClosed()) {
                    Log.e("WsRxTask", "udp socket is gone");
                    return;
                }

                Log.d("WsRxTask", "ws rx[" + message.length() + "]=" + message);

                // The text is turned into UTF-8 bytes, so the datagram length is the byte count,
                // not the character count. For example, "é" is one char but two bytes.
                byte[] data = message.getBytes(StandardCharsets.UTF_8);

                try {
                    DatagramPacket packet = new DatagramPacket(
                            data,
                            data.length,
                            udpDest
                    );
                    this.udpSocket.send(packet);
                } catch (IllegalArgumentException e) {
                    resolveHosts();
                } catch (Exception e) {
                    Log.e("WsRxTask", "unknown error: ", e);
                }
            });
        });
        this.currentWsRxTask.start();
    }

    private void startUdpRxTask() {
        Log.i(this.TAG, "create udp-rx task");
        // This guard makes a second start reuse the existing receive thread rather than start
        // another.
        if (this.currentUdpRxTask != null) {
            Log.w("UdpRxTask", "UdpRx Already exist");
            return;
        }

        this.currentUdpRxTask = new Thread(() -> {
            opts.udpRxTask(this);
        });
        this.currentUdpRxTask.start();
    }


    /**
     * Polls once a second while udpSocket is non-null, and logs an error whenever the WebSocket
     * server thread or the UDP receive thread has stopped.
     */
    private void startMonitorTask() {
        (new Thread(() -> {
            final String MT = this.TAG + "-M";
            boolean wsAlive;
            boolean udpAlive;
            long delay;
            final long MAIN_SLEEP_TIME = 1000;
            while (this.udpSocket != null) {
                try {
                    wsAlive = this.wsFactory.wsServerThread.isAlive();
                    udpAlive = this.currentUdpRxTask.isAlive();
                    delay = System.currentTimeMillis() - this.gotLastPacketAt;

                    if (delay > MAX_PACKET_DELAY && debug) {
                        Log.e(MT,
                                String.format("latest packet was received with %5d ms delay, (max delay = %6d ms)",
                                delay,
                                MAX_PACKET_DELAY
                        ));
                    }

                    if (!udpAlive || !wsAlive) {
                        Log.e(MT,
                                "Monitor Task: {" +
                                        "WS=" + wsAlive + ", " +
                                        "UDP=" + udpAlive +
                                        "}"
                        );
                    }

                    if (this.debug)
                        Log.i(MT,
                                String.format(
                                        "Monitor Task: { " +
                                                "WS=%b, " +
                                                "UDP=%b, " +
                                                "DT=%5d ms " +
                                                "}",
                                        wsAlive,
                                        udpAlive,
                                        delay
                                )
                        );

                    Thread.sleep(MAIN_SLEEP_TIME);
                } catch (Exception e) {
                    // An exception here is only logged, and the loop goes on.
                    Log.e(MT, "Monitor Task Error !!! \n" + e);
                }
            }

        })).start();
    }


    public void setDebug(boolean state) {
        // Turns on the delay logs in updatePacketHealth and the monitor's status and delay logs.
        this.debug = state;
    }
}
