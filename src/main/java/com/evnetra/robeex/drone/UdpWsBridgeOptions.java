/*
 * Per-bridge strategy: socket setup right after bind, and the loop run on the bridge's receive
 * thread.
 */
package com.evnetra.robeex.drone;

public interface UdpWsBridgeOptions {
    public abstract void udpRxTask(UdpWsBridge owner);
    public abstract void setUdpSocketOptions(UdpWsBridge owner);
}
