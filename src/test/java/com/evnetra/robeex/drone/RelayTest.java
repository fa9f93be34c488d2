/*
 * Each test starts the app and a Drone, calls a relay plug-in, reads the port from the answer's
 * data and connects a WebSocket client to it. It then checks traffic both ways through Drone's
 * received queue of "PORT TEXT" strings and the client's frames. The last test instead checks that
 * a second app's relays refuse calls.
 */
package com.evnetra.robeex.drone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Drone;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private RunningApp app;
    private Drone drone;

    @Before
    public void start() throws Exception {
        app = new RunningApp();
        // With no images, Drone's own stream after "start" sends nothing, so each image here comes
        // from an explicit sendImage.
        drone = new Drone(List.of());
    }

    @After
    public void close() throws InterruptedException {
        drone.close();
        app.close();
    }

    /**
     * Fails with the whole answer when the call is not a success; the client's constructor then
     * fails unless the connection opens within 5 seconds.
     */
    private Client connect(String pluginId, String methodName) throws Exception {
        JSONObject answer = app.call(pluginId, methodName, new JSONObject());
        assertTrue(String.valueOf(answer), answer.getBoolean("success"));
        return new Client(answer.getJSONObject("data").getInt("port"));
    }

    @Test
    public void liveVideoSendsEachWholeImageAndDropsBadOnes() throws Exception {
        Client client = connect("LiveStreamUDP", "runStream");
        assertEquals("1234 start", drone.received.poll(5, SECONDS));

        // 4,072 bytes: Drone sends chunks of 1,324, 1,324, 1,324 and 100 bytes, then the checksum
        // datagram.
        byte[] image = randomBytes(3 * Drone.CHUNK_SIZE + 100);
        Thread.sleep(3000); // longer than the receive timeout
        drone.sendImage(image);
        assertArrayEquals(image, (byte[]) client.frames.poll(5, SECONDS));

        // Framed as sendImage would frame a 3-byte image: one short chunk, then a checksum
        // datagram, here with the wrong value.
        drone.send(Drone.STREAM_PORT, new byte[] {5, 6, 7});
        drone.send(Drone.STREAM_PORT, new byte[] {99}); // checksum 5 expected: dropped
        // 82,000 bytes go out as 61 full chunks (80,764 bytes) and a 1,236-byte chunk.
        drone.sendImage(randomBytes(82_000)); // past 80,000 bytes: dropped
        drone.sendImage(image);
        // Since frames is a queue, this image must be the very next frame, so neither bad input
        // produced a frame ahead of it.
        assertArrayEquals(image, (byte[]) client.frames.poll(5, SECONDS));

        // Back in the foreground, the app keeps its bridge and the client its stream.
        app.controller.pause().stop().restart().resume();
        Thread.sleep(1000);
        drone.sendImage(image);
        assertArrayEquals(image, (byte[]) client.frames.poll(5, SECONDS));

        // Closed here to see the stop datagram; the @After close then returns at once, because
        // RunningApp ignores a second close.
        app.close();
        assertEquals("1234 stop", drone.received.poll(5, SECONDS));
    }

    @Test
    public void remoteControlRelaysTextBothWays() throws Exception {
        Client client = connect("RcUdpWsBridge", "startBridge");
        client.send("héllo ✈");
        assertEquals("8585 héllo ✈", drone.received.poll(5, SECONDS));
        drone.send(Drone.RC_PORT, "ack".getBytes(UTF_8));
        assertEquals("ack", client.frames.poll(5, SECONDS));
    }

    @Test
    public void logRelaysDroneLogsAndClientText() throws Exception {
        Client client = connect("LogUdpWsBridge", "getPort");
        // Client first: once its text has arrived, the server holds the connection for broadcasts.
        client.send("reset");
        assertEquals("4545 reset", drone.received.poll(5, SECONDS));
        // Drone has no socket on 4546, so this datagram goes out from its 4545 socket.
        drone.send(Drone.LOG_OUT_PORT, "battery 87%".getBytes(UTF_8));
        assertEquals("battery 87%", client.frames.poll(5, SECONDS));
    }

    @Test
    public void relaysRejectCallsWhileTheirBridgeIsNotStarted() throws Exception {
        // A second app finds the UDP ports taken by the first, so its relays have no bridge.
        RunningApp second = new RunningApp(false);
        for (String[] call : new String[][] {
                {"LiveStreamUDP", "runStream"}, {"RcUdpWsBridge", "startBridge"}, {"LogUdpWsBridge", "getPort"}}) {
            JSONObject answer = second.call(call[0], call[1], new JSONObject());
            assertNotNull(call[0], answer);
            // Each relay must still answer, since null fails assertNotNull, and must report no
            // success; each message names the plug-in.
            assertFalse(call[0], answer.getBoolean("success"));
        }
        second.close();
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so equal sizes give equal bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** A WebSocket client of the app's, as the web page would hold: it keeps every frame. */
    static class Client extends WebSocketClient {
        /**
         * Text frames are queued as String and binary ones as byte[]; tests cast to the frame type
         * they expect.
         */
        final BlockingQueue<Object> frames = new LinkedBlockingQueue<>();

        Client(int port) throws Exception {
            super(new URI("ws://127.0.0.1:" + port));
            assertTrue(connectBlocking(5, SECONDS));
        }

        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) { frames.add(message); }
        @Override public void onMessage(ByteBuffer message) {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            frames.add(bytes);
        }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception ex) {}
    }
}
