/*
 * Clears Unity's shader cache from the app's internal and external cache directories, reached
 * through the static execute using the current Unity activity.
 */
package com.valvirio.mevius;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class DeleteCache
{
    public static void execute()
    {
        Activity activity = UnityPlayer.currentActivity;

        Context context = activity.getApplicationContext();

        deleteShaderCache(context.getCacheDir(), false);
        deleteShaderCache(context.getExternalCacheDir(), false);
    }

    // Walks the directory tree and deletes everything inside any "UnityShaderCache" directory.
    private static void deleteShaderCache(File directory, Boolean isShaderCacheDirectory)
    {
        // getExternalCacheDir can return null, for example when external storage is unavailable.
        if (directory == null)
            return;

        File[] files = directory.listFiles();

        // listFiles returns null for a non-directory or on an I/O error.
        if (files == null)
            return;

        if (directory.getName().equals("UnityShaderCache") || isShaderCacheDirectory)
        {
            for (File file : files)
            {
                // Emptied first, because File.delete fails on a non-empty directory.
                if (file.isDirectory())
                    deleteShaderCache(file, true);

                file.delete();
            }
        }
        else
        {
            for (File file : files)
                if (file.isDirectory())
                    deleteShaderCache(file, false);
        }
    }

}
