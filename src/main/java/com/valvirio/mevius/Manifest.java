/*
 * Exposes one permission name string, C2D_MESSAGE, as a constant for code.
 */
package com.valvirio.mevius;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.valvirio.android_googleplay.mobiusff_j.permission.C2D_MESSAGE";
	}
}
