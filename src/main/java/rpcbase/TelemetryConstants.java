/*
 * Defines one client feature constant and an array that holds only that feature.
 */
package rpcbase;

import playservices.ClientFeature;

public final class TelemetryConstants {
    public static final ClientFeature clientTelemetryFeature = new ClientFeature("CLIENT_TELEMETRY", 1L);
    public static final ClientFeature[] allFeatures = {clientTelemetryFeature};
}
