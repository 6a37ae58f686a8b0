/*
 * Holds the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.valvirio.android_googleplay.mobiusff_tc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valvirio.android_googleplay.mobiusff_tc.permission.C2D_MESSAGE";
    }
}
