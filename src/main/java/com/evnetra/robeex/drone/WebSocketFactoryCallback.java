/*
 * Single-method callback that receives an AppWSServer instance.
 */
package com.evnetra.robeex.drone;

public interface WebSocketFactoryCallback {
    public abstract void handle(AppWSServer server);
}
