/*
 * Kinds of WebSocket payload a bridge can be created with: binary ArrayBuffer or text String.
 */
package com.evnetra.robeex.drone;

public enum WebsocketMode {
    ArrayBuffer,
    String,
}
