/*
 * Registers the device with Google Cloud Messaging and caches the registration ID in private
 * SharedPreferences, tied to the app's versionCode. register first looks up a stored ID and starts
 * a RegisterTask only when none is valid. The task calls GCM in the background, stores a new ID on
 * success and clears mRegisterTask when done. Callers therefore poll isRegistering and then read
 * getRegistrationId or getError.
 */
package com.valvirio.mevius;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class CloudMessaging
{
	private static String TAG = "CloudMessaging";

	private static final String PROPERTY_REG_ID = "REG_ID";
	private static final String PROPERTY_APP_VERSION = "APP_VERSION";

	private Context mContext;
	private GoogleCloudMessaging mGcm;
	private RegisterTask mRegisterTask;
	private String mRegistrationId;
	private String mError;

	public CloudMessaging(Context context)
	{
		mContext = context;
		mGcm = GoogleCloudMessaging.getInstance(context);
	}

	public void close()
	{
		mGcm.close();
	}

	private static SharedPreferences getGCMPreferences(Context context)
	{
		return context.getSharedPreferences(MeviusActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, TAG + ".getAppVersion", e);
			throw new RuntimeException(e);
		}
	}

	private static String getRegistrationId(Context context)
	{
		SharedPreferences prefs = getGCMPreferences(context);

		String registrationId = prefs.getString(PROPERTY_REG_ID, null);

		if (null == registrationId)
		{
			return null;
		}

		// Integer.MIN_VALUE marks a missing version, so an ID saved without one never matches;
		// after an upgrade from versionCode 3 to 4, the stored 3 mismatches and the ID is treated
		// as absent.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);

		if (registeredVersion != currentVersion)
		{
			return null;
		}

		return registrationId;
	}

	private static void storeRegistrationId(Context context, String regId)
	{
		SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, so the ID and its version are saved as one batch before
		// onPostExecute goes on.
		editor.commit();
	}

	public void register(String senderId)
	{
		mError = null;
		// A cached ID that matches the version is used directly and no task starts; mError is
		// cleared first so that an old failure is not reported.
		mRegistrationId = getRegistrationId(mContext);

		if (null == mRegistrationId)
		{
			mRegisterTask = new RegisterTask();
			mRegisterTask.execute(senderId);
		}
	}

	public boolean isRegistering()
	{
		// Stays true from register until onPostExecute resets the field.
		return null != mRegisterTask;
	}

	public String getError()
	{
		return mError;
	}

	public String getRegistrationId()
	{
		return mRegistrationId;
	}

	class RegisterTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String registrationId;

			try
			{
				registrationId = mGcm.register(params);
			}
			catch (IOException e)
			{
				Log.e(TAG, TAG + ".RegisterTask.doInBackground", e);

				// Written on the background thread and read through getError once isRegistering
				// turns false.
				mError = e.toString();
				registrationId = null;
			}

			return registrationId;
		}

		@Override
		protected void onPostExecute(String registrationId)
		{
			if (null != registrationId)
			{
				storeRegistrationId(mContext, registrationId);
			}

			mRegistrationId = registrationId;

			mRegisterTask = null;
		}
	}
}
