// Stand-in for the drone (a device, not rebuilt here): it answers the app's UDP traffic on loopback.
// Start the app first (it binds its ports), then: java stubs/Drone.java [image files...]
// On the drone address (system property drone.host, default 127.0.0.2) it binds ports 1234, 8585
// and 4545 and prints each datagram it gets with its port. On "start" it sends each named image to
// the app's port 1234 as the live video does, over and over as frames of a stream, until "stop".
// Standard input: "rc TEXT" goes to the app's port 8585, "log TEXT" to its port 4546.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Drone {
    public static final int STREAM_PORT = 1234;
    public static final int RC_PORT = 8585;
    public static final int LOG_IN_PORT = 4545;
    public static final int LOG_OUT_PORT = 4546;
    public static final int CHUNK_SIZE = 1324;

    private final Map<Integer, DatagramSocket> sockets = new TreeMap<>();
    private final List<byte[]> images;
    private volatile boolean streaming = false;
    /** Each datagram received, as "PORT TEXT". */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public Drone(List<byte[]> images) throws IOException {
        this.images = images;
        String host = System.getProperty("drone.host", "127.0.0.2");
        for (int port : new int[] {STREAM_PORT, RC_PORT, LOG_IN_PORT}) {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(host, port));
            sockets.put(port, socket);
            new Thread(() -> receive(port, socket)).start();
        }
    }

    private void receive(int port, DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                socket.receive(packet);
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                System.out.println(port + " " + text);
                received.add(port + " " + text);
                if (port == STREAM_PORT && text.equals("start") && !streaming) {
                    streaming = true;
                    new Thread(this::stream).start();
                } else if (port == STREAM_PORT && text.equals("stop")) {
                    streaming = false;
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void stream() {
        try {
            while (streaming) {
                for (byte[] image : images) sendImage(image);
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            streaming = false;
        }
    }

    /** Sends data to the app's port, from the socket bound on that port (4545 for the log). */
    public void send(int appPort, byte[] data) throws IOException {
        DatagramSocket socket = sockets.getOrDefault(appPort, sockets.get(LOG_IN_PORT));
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), appPort));
    }

    /**
     * Sends 1324-byte chunks, a shorter last one (empty when the size is a multiple of 1324), then a
     * datagram whose byte is the sum of the chunks' first bytes. An empty chunk counts the first byte
     * of the chunk before it, which the app's receive buffer still holds.
     */
    public void sendImage(byte[] image) throws IOException {
        byte first = 0;
        int checksum = 0;
        for (int at = 0; ; at += CHUNK_SIZE) {
            int length = Math.min(CHUNK_SIZE, image.length - at);
            if (length > 0) first = image[at];
            checksum += first;
            byte[] chunk = new byte[length];
            System.arraycopy(image, at, chunk, 0, length);
            send(STREAM_PORT, chunk);
            if (length < CHUNK_SIZE) break;
        }
        send(STREAM_PORT, new byte[] {(byte) checksum});
    }

    public void close() {
        streaming = false;
        sockets.values().forEach(DatagramSocket::close);
    }

    public static void main(String[] args) throws IOException {
        List<byte[]> images = new ArrayList<>();
        for (String file : args) images.add(Files.readAllBytes(Path.of(file)));
        Drone drone = new Drone(images);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("rc ")) {
                drone.send(RC_PORT, line.substring(3).getBytes(StandardCharsets.UTF_8));
            } else if (line.startsWith("log ")) {
                drone.send(LOG_OUT_PORT, line.substring(4).getBytes(StandardCharsets.UTF_8));
            }
        }
        drone.close();
    }
}
