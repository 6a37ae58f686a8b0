/*
 * Resolves notification icons by drawable name at runtime for the notification builders.
 */
package com.valvirio.mevius;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class IconUtilities {
	public static int getIconId(Context context) {
		final String pkgName = context.getPackageName();
		final Resources resMap = context.getResources();
		final String defType = "drawable";
		// getIdentifier returns 0 when a name is missing, so the lookup falls back from notify to
		// app_icon and then to the platform's sym_def_app_icon.
		int iconId = resMap.getIdentifier("notify", defType, pkgName);
		if (iconId == 0) {
			iconId = resMap.getIdentifier("app_icon", defType, pkgName);
			if (iconId == 0) {
				iconId = resMap.getIdentifier("sym_def_app_icon", defType,
						"android");
			}
		}
		return iconId;
	}

	public static Bitmap getLargeIcon(Context context) {
		final String pkgName = context.getPackageName();
		final Resources resMap = context.getResources();
		final String defType = "drawable";

		int appIconId = resMap.getIdentifier("app_icon", defType, pkgName);

		// Returning null lets callers skip setLargeIcon when no app_icon drawable exists.
		return (appIconId == 0) ? null : BitmapFactory.decodeResource(resMap,
				appIconId);
	}
}
