/*
 * Fetches the Google Play Services advertising ID off the main thread and caches it together with
 * a tracking flag. requestAdvertisingId starts a task whose onPostExecute writes both fields on
 * the UI thread. Until then, or after a failure, getAdvertisingId returns null and
 * isTrackingEnabled returns false.
 */
package com.valvirio.mevius;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;

public class AdvertisingId {
	private static String TAG = "AdvertisingId";

	private Context mContext;
	private String mAdvertisingId = null;
	private boolean mTrackingEnabled = false;
	private GetAdvertisingIdTask mGetAdvertisingIdTask = null;

	public AdvertisingId(Context context) {
		mContext = context;
	}

	public void requestAdvertisingId() {
		mGetAdvertisingIdTask = new GetAdvertisingIdTask();
		mGetAdvertisingIdTask.execute();
	}

	/**
	 * Returns true only while the task is RUNNING; any other status, including PENDING, also drops
	 * the task reference.
	 */
	public boolean isRequestingAdvertisingId() {
		boolean result = false;
		if (mGetAdvertisingIdTask != null) {
			if (mGetAdvertisingIdTask.getStatus() == AsyncTask.Status.RUNNING)
				result = true;
			else
				mGetAdvertisingIdTask = null;
		}
		return result;
	}

	public String getAdvertisingId() {
		return mAdvertisingId;
	}

	public boolean isTrackingEnabled() {
		return mTrackingEnabled;
	}

	class GetAdvertisingIdTask extends AsyncTask<Void, Void, Info> {
		@Override
		protected Info doInBackground(Void... params) {
			// Stays null if the lookup throws, which onPostExecute treats as a failure.
			Info advertisingIdInfo = null;
			try {
				advertisingIdInfo = AdvertisingIdClient
						.getAdvertisingIdInfo(mContext);
			} catch (Exception e) {
				Log.e(TAG, "updateAdvertisingId", e);
			}
			return advertisingIdInfo;
		}

		@Override
		protected void onPostExecute(Info advertisingIdInfo) {
			if (advertisingIdInfo != null) {
				mAdvertisingId = advertisingIdInfo.getId();
				// Tracking counts as enabled only when the user has not limited ad tracking.
				mTrackingEnabled = !advertisingIdInfo.isLimitAdTrackingEnabled();
			} else {
				mAdvertisingId = null;
				mTrackingEnabled = false;
			}
		}
	}
}
