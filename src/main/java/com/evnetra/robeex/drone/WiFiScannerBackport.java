/*
 * Declares an empty final class with no fields or methods.
 */
package com.evnetra.robeex.drone;

public final class WiFiScannerBackport {
}
