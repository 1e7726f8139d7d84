/*
 * Static helpers that scale metres and metres per second into display units and back, and derive
 * time per display unit. The double and float variants use slightly different factors.
 */
package com.fennetia.milescalls;

public class UnitConverter {

    // measureUnit 1 converts to kilometres, any other value to miles

    static double metersPerSecondToKmh(double metersPerSecond) {
        return metersPerSecond * 3600 * 0.0010000000474974513;
    }

    public static double convertDistance(double distance, int measureUnit) {
        return distance * (measureUnit == 1 ? 0.0010000000474974513 : 0.000621371204033494);
    }

    public static float convertMeters(float meters, int measureUnit) {
        return meters * (measureUnit == 1 ? 0.001F : 0.0006213712F);
    }

    static float convertFromUnits(float value, int measureUnit) {
        // Inverse of convertMeters: 5 with unit 1 gives 5 / 0.001 = 5000 metres.
        return value / (measureUnit == 1 ? 0.001F : 0.0006213712F);
    }

    static double metersPerSecondToMph(double metersPerSecond) {
        return metersPerSecond * 3600 * 0.000621371204033494;
    }

    static long timeForDistance(long time, float distance, int measureUnit) {
        // For example, 600000 over 2000 m with unit 1 gives 600000 / 2 = 300000 per kilometre. A
        // zero distance makes the float quotient Infinity, which the cast turns into
        // Long.MAX_VALUE.
        return (long) (time / convertMeters(distance, measureUnit));
    }

}
