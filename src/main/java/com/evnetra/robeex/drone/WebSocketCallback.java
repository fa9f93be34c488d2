/*
 * Receives each text message a client sends to AppWSServer, on the server's thread.
 */
package com.evnetra.robeex.drone;

public interface WebSocketCallback {
    public abstract void handle(String message);
}
