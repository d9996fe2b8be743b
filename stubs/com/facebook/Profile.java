// Stand-in for the Facebook SDK's profile: the signed-in stand-in user, kept in memory.
package com.facebook;

public final class Profile {
    private static volatile Profile current;

    private final String name;
    private final String email;

    public Profile(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /** Tracking ProfileTrackers hear of a change later, on the main looper. */
    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile) ProfileTracker.profileChanged(old, profile);
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }

    static void clearForTest() {
        current = null;
    }
}
