/*
 * POSTs to the Play Games management achievements/reset URL on an AsyncTask background thread,
 * then tells the Unity side that it has finished. postMessage starts one task per call.
 * doInBackground sends the request with the token in the query string and turns the response into
 * text that it passes to Log.d. onPostExecute then sends a Unity message whatever the outcome was.
 */
package com.valvirio.mevius;

import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AchievementsResetAllApi extends AsyncTask<String, Void, Void>{
	/**
	 * A new instance is created on each call, because an AsyncTask can be executed only once.
	 */
	public static void postMessage(String accessToken) {
		(new AchievementsResetAllApi()).execute(accessToken);
	}
	protected Void doInBackground(String... params){
		HttpURLConnection con = null;
		try {
			String accessToken = params[0];
			URL url = new URL("https://www.googleapis.com/games/v1management/achievements/reset?access_token="+accessToken);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.connect();
			String result;
			switch (con.getResponseCode())
			{
			case 200:
				{
					InputStreamReader inputStreamReader = new InputStreamReader(con.getInputStream(), "UTF-8");
					StringBuilder stringBuilder = new StringBuilder();
					char[] data = new char[1024];
					int numOfBytesRead;
					// Reads up to 1024 chars at a time until read returns -1, so a 2500-char body
					// takes reads of 1024, 1024 and 452.
					while ((numOfBytesRead = inputStreamReader.read(data)) >= 0) {
						stringBuilder.append(data, 0, numOfBytesRead);
					}
					result = stringBuilder.toString();
					break;
				}
				case 404:
					result = "Response Data Not Found";
					break;
				default:
					result = "Response ErrorCode=" + con.getResponseCode();
					break;
			}
			Log.d("result",result);
		} catch (IOException e) {
			Log.d("error",e.getLocalizedMessage());
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return null;
	}
	protected void onPostExecute(Void result) {
		Log.d("result","onPostExecute");
		UnityPlayer.UnitySendMessage("SocialTest", "GooglePlayGamesMessage", "onPostExecute");
	}
}
