/*
 * Maps each point visibility choice to a fixed int code; fromValue returns the constant with that
 * code, or null when none matches.
 */
package com.fennetia.milescalls;

public enum PointVisibility
{
    SHOW_ALL(0),
    SHOW_NOTHING(1),
    SHOW_ONLY_START_AND_PHOTO_POINTS(2);

    private final int value;
    PointVisibility(int value) {
        this.value = value;
    }
    
    public static PointVisibility fromValue(int value) {
        for(PointVisibility visibility: values()) {
            if (visibility.value == value) return visibility;
        }
        return null;
    }

    int getValue() {
        return value;
    }
}
