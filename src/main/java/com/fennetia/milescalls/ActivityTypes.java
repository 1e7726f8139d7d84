/*
 * Maps activity types between an index, an uppercase key and a display name; index 0 holds null in
 * both tables, so valid indexes start at 1.
 */
package com.fennetia.milescalls;

public class ActivityTypes {

    /**
     * The two arrays are parallel: one index gives a key and its name, so a new activity must go
     * in at the same position in both.
     */
    private static final String[] ACTIVITY_KEYS = { null, "RUNNING", "WALKING", "BICYCLE", "SKIING", "CROSSCOUNTRY_SKIING" };
    private static final String[] ACTIVITY_NAMES = { null, "Jogging", "Hiking", "Bicycle", "Skiing", "Cross-country skiing" };

    static int indexOfActivity(String activity) {
        //Accepts display names as well as keys; unknown values map to 2
        for (int i = 1; i < ACTIVITY_NAMES.length; i++) {
            // The loop starts at 1 to skip the null slot; a null argument matches no entry.
            if (ACTIVITY_NAMES[i].equalsIgnoreCase(activity) || ACTIVITY_KEYS[i].equalsIgnoreCase(activity)) return i;
        }
        return 2;
    }

    static String getActivityKey(int i) {
        return ACTIVITY_KEYS[i];
    }

    static String getActivityName(int i) {
        return ACTIVITY_NAMES[i];
    }

}
