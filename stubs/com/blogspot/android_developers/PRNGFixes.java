// Stand-in for PRNGFixes, outside code that no registry serves. The published class patches
// SecureRandom on Android 4.1 to 4.3 (API 16 to 18) only; this stand-in applies nothing.
package com.blogspot.android_developers;

public final class PRNGFixes {
    private PRNGFixes() {
    }

    /** Applies nothing: the fixes concern only API 16 to 18. */
    public static void apply() {
    }
}
