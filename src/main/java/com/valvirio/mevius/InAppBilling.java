/*
 * Wraps the Google Play in-app billing v3 service behind a polling interface: a caller starts an
 * operation, polls the matching is...() method until it returns false, then reads the stored
 * result. initializeStore() splits the product ID list, loads the RSA public key and binds the
 * service. Once connected, a background check of billing support runs. Each operation runs on an
 * AsyncTask whose doInBackground calls the bound service and whose onPostExecute writes a shared
 * field on the main thread. Purchases complete only when the host Activity forwards
 * onActivityResult, and onDestroy() must be called to unbind.
 */
package com.valvirio.mevius;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
	
	// 定数
	// API version
	private static final int IAB_API_VERSION = 3;
	// In-app アイテムのtype定義
	private static final String IAB_TYPE_INAPP = "inapp";
	// startIntentSenderForResult()に渡すリクエストコード
	private static final int REQUEST_CODE_IAB_BUY = 1001;
	
	// 購入結果のレスポンスコード
	// 正常終了
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	// ユーザーキャンセル
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	// 上記以外のすべてのエラー
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	
	// for DEBUG
	private static String TAG = "InAppBilling";
	
	// ライセンス用
	private PublicKey mPubKey;
	
	/**
	 * Shared verifier reused by every verify() call; set by setupKey(), so purchase history can be
	 * checked only after initializeStore().
	 */
	private Signature mSignature;
	
	/**
	 * The key text comes from ProductFlavorConfig, chosen by the useDummy flag passed to
	 * initializeStore().
	 */
	private static String getBase64PublicKey(Context context, boolean useDummy) {
		return ProductFlavorConfig.getBase64PublicKey(context, useDummy);
	}
	
	/**
	 * Decodes the Base64 text as an X.509 SubjectPublicKeyInfo RSA key and prepares a SHA1withRSA
	 * verifier. A missing algorithm or a malformed key is rethrown unchecked, so initializeStore()
	 * fails before it binds the service.
	 */
	private void setupKey(Context context, boolean useDummy) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			mSignature = Signature.getInstance("SHA1withRSA");
			
			KeySpec keySpec = new X509EncodedKeySpec(Base64.decode(getBase64PublicKey(context, useDummy), Base64.DEFAULT));
			mPubKey = keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		} catch (InvalidKeySpecException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Re-initialises the shared Signature with the public key on each call, which resets any
	 * earlier state. It then feeds the purchase JSON bytes, in the platform default charset, and
	 * checks them against the Base64-decoded signature; a mismatch returns false.
	 */
	private boolean verify(String signedData, String signature) {
		try {
			Signature sig = mSignature;
			sig.initVerify(mPubKey);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Used to bind and unbind the service, to supply the package name to every service call, and
	 * to launch the buy screen.
	 */
	private Activity mActivity = null;
	
	/**
	 * Only stores the Activity; every other method is a no-op or returns defaults until
	 * initializeStore() has bound the service.
	 */
	public InAppBilling(Activity activity) {
		super();
		
		mActivity = activity;
	}
	
	// ダミー設定（公開鍵・サービスIntent）を使うかどうか
	private boolean mUseDummy = false;
	
	// initializeStore()での初期化が行われたかどうか
	private boolean mStarted = false;
	
	// 課金可用性
	// 念のためnull/false共にfalseとして埋める
	private boolean mBillingSupported = false;
	
	// 商品IDリスト
	private ArrayList<String> mSkuList = null;
	
	// 商品情報
	private ArrayList<SkuDetail> mSkuDetails = null;
	
	// 購入情報
	// 購入結果（正確には 購入要求 -> 購入処理 -> 購入結果）

	// レスポンスコード
	private int mResultCode = 0;
	// 購入データ
	private String mPurchaseData = null;
	// 署名データ
	private String mDataSignature = null;
	
	// 購入履歴
	private ArrayList<SignedPurchaseData> mPurchaseDataList = null;
	// 消費結果
	private int mConsumeResult = 0;
	
	// Billing V3 のサービス、インターフェイス
	private IInAppBillingService mService = null;
	
	// 非同期タスク
	private CheckBillingSupportedTask mCheckBillingSupportedTask = null;
	/**
	 * A non-null task field means an operation was started; the matching is...() method clears it
	 * once the task is no longer RUNNING.
	 */
	private GetSkuDetailsTask mGetSkuDetailsTask = null;
	/**
	 * Unlike the others, this one is cleared only by onBuyResult() or the PurchaseTask failure
	 * paths, because the buy result arrives later than the task's own end.
	 */
	private PurchaseTask mPurchaseTask = null;
	private GetPurchasesTask mGetPurchasesTask = null;
	private ConsumeTask mConsumeTask = null;
	
	// Google Playに接続ができた場合のコールバック
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mService makes every start method a no-op and every is...() polling method
			// report false.
			Log.d(TAG, "ServiceConnection.onServiceDisconnected()");
			
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "ServiceConnection.onServiceConnected()");
			
			mService = IInAppBillingService.Stub.asInterface(service);
			
			// 接続できたら利用可否確認タスクを作成して実行する（終わるまで初期化中）
			mCheckBillingSupportedTask = new CheckBillingSupportedTask();
			// The check runs off the main thread, and isInitializingStore() stays true until its
			// onPostExecute clears this field.
			mCheckBillingSupportedTask.execute();
		}
	};
	
	// ProductFlavorに応じてVending用Intentを作成する
	private Intent createIabServiceIntent() {
		// Reads mUseDummy, so initializeStore() must store the flag before calling this.
		return ProductFlavorConfig.createIabServiceIntent(mActivity, mUseDummy);
	}
	
	// In-app Billing Version 3 の課金サービスに接続する
	public void initializeStore(String skuList, boolean useDummy) {
		mUseDummy = useDummy;
		// The list is rebuilt on each call, so a later getSkuDetails request uses only the IDs
		// from the latest call.
		mSkuList = new ArrayList<String>();
		{
			// カンマ区切りの文字列を分割して mSkuList に列挙させる
			//   ※商品IDにカンマが含まれる事は無い想定
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			// Example: "gem_a,gem_b" yields the two IDs gem_a and gem_b, which are later sent as
			// ITEM_ID_LIST.
			splitter.setString(skuList);
			for (String s : splitter) {
				mSkuList.add(s);
			}
		}
		// The key is loaded before binding so that verify() is ready by the time a connection
		// makes GetPurchasesTask possible.
		setupKey(mActivity, useDummy);
		// bindService() returns false when no matching service can be bound; then
		// isInitializingStore() reports false at once and isBillingSupported() stays false.
		mStarted = mActivity.bindService(createIabServiceIntent(), mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	// 課金サービス初期化中かどうか
	public boolean isInitializingStore() {
		// True while a bind was requested and either the connection has not arrived or the support
		// check is still pending. For example, mStarted true and mService null gives true;
		// connected with the check finished gives false.
		boolean ret = mStarted;
		if (ret) {
			if ((mService != null) && (mCheckBillingSupportedTask == null)) {
				ret = false;
			}
		}
		return ret;
	}
	
	// 初期化処理（initializeStore()で mStarted==true になった後で呼び出す）で課金サービスが利用可能かどうか
	public boolean isBillingSupported() {
		if (mService == null) {
			return false;
		} else {
			// Stays false until the support check's onPostExecute stores a result.
			return mBillingSupported;
		}
	}
	
	// 商品の情報を取得する
	public void updateSkuDetails() {
		// Without a connection nothing starts, so isUpdatingSkuDetails() returns false at once and
		// the previous mSkuDetails stay in place.
		if (mService != null) {
			mGetSkuDetailsTask = new GetSkuDetailsTask();
			mGetSkuDetailsTask.execute();
		}
	}
	
	// 商品の情報を取得する処理中かどうか
	public boolean isUpdatingSkuDetails() {
		boolean ret = false;
		if (mService != null) {
			if (mGetSkuDetailsTask != null) {
				// AsyncTask marks a task FINISHED only after onPostExecute on the main thread, so
				// a false result polled from the main thread means mSkuDetails is already updated.
				if (mGetSkuDetailsTask.getStatus() == AsyncTask.Status.RUNNING) {
					ret = true;
				} else {
					mGetSkuDetailsTask = null;
				}
			}
		}
		return ret;
	}
	
	// 商品の数
	public int getSkuDetailCount() {
		// 0 before any fetch, and also after a fetch that failed or got a non-OK response.
		return (mSkuDetails == null) ? 0 : mSkuDetails.size();
	}
	
	// idx番目の商品の情報を取得する
	//   JSONObjectの文字列で返す
	public String getSkuDetail(int idx) {
		String ret = null;
		if (mSkuDetails == null) {
		} else {
			SkuDetail s = mSkuDetails.get(idx);
			// Rebuilt from the seven parsed fields, so any other keys the service sent are
			// dropped; an idx outside 0..count-1 throws IndexOutOfBoundsException.
			ret = s.toJSONObject().toString();
		}
		return ret;
	}
	
	// 商品を購入する
	//   productId : 商品ID
	//   userId : UUID形式のユーザーID（SHA-1ハッシュをdeveloperPayloadとして渡す）
	public void purchase(String productId, String userId) {
		if (mService != null) {
			mPurchaseTask = new PurchaseTask();
			mPurchaseTask.execute(productId, userId);
		}
	}
	
	// 商品の購入中か購入結果待ちの場合 true を返す
	public boolean isPurchasing() {
		// Not based on task status: the task ends as soon as the buy screen opens, while the
		// outcome comes later through onActivityResult(). The result stays true until
		// onBuyResult() or a failure clears mPurchaseTask.
		return (mService != null) && (mPurchaseTask != null);
	}
	
	// 購入結果のレスポンスコードを取得する
	//   正常: BILLING_RESPONSE_RESULT_OK
	//   ユーザーキャンセル: BILLING_RESPONSE_RESULT_USER_CANCELED
	//   エラー: BILLING_RESPONSE_RESULT_ERROR
	public int getPurchaseResult() {
		// Not reset when purchase() starts, so reading it before isPurchasing() turns false
		// returns the previous purchase's code.
		return mResultCode;
	}
	
	// 購入されたデータのJSONObject文字列を取得する
	//   購入結果が BILLING_RESPONSE_RESULT_OK の場合のみ
	//   Java側では処理を行わず、そのままゲーム側への送信のみ行う
	public String getPurchaseData() {
		return mPurchaseData;
	}
	
	// 購入されたデータの署名を取得する
	//   購入結果が BILLING_RESPONSE_RESULT_OK の場合のみ
	public String getPurchaseSignature() {
		return mDataSignature;
	}
	
	// 購入履歴を取得する
	public void getPurchases() {
		if (mService != null) {
			mGetPurchasesTask = new GetPurchasesTask();
			mGetPurchasesTask.execute();
		}
	}
	
	// 購入履歴を取得する処理中かどうか
	public boolean isGettingPurchases() {
		boolean ret = false;
		if (mService != null) {
			if (mGetPurchasesTask != null) {
				if (mGetPurchasesTask.getStatus() == AsyncTask.Status.RUNNING) {
					ret = true;
				} else {
					mGetPurchasesTask = null;
				}
			}
		}
		return ret;
	}
	
	// 購入履歴のデータ数を取得する
	public int getPurchaseDataCount() {
		// Counts only entries that passed the signature rule in GetPurchasesTask, so indexes may
		// differ from the service's own list.
		return (mPurchaseDataList != null) ? mPurchaseDataList.size() : 0;
	}
	
	// 購入履歴を取得する
	//   購入履歴情報の署名チェックに成功した場合のみ取得できる
	//   指定位置の購入履歴のJSONObjectの文字列を取得する
	public String getPurchaseData(int idx) {
		return mPurchaseDataList.get(idx).purchaseData;
	}
	
	// 購入履歴を取得する
	//   購入履歴情報の署名チェックに成功した場合のみ取得できる
	//   指定位置の購入履歴のJSONObjectの署名を取得する
	public String getPurchaseSignature(int idx) {
		return mPurchaseDataList.get(idx).signature;
	}
	
	// 購入履歴の商品を消費(Consume)する
	public void consume(String purchaseToken) {
		// The token is passed unchanged to consumePurchase; poll isConsuming(), then read
		// getConsumeResult().
		if (mService != null) {
			mConsumeTask = new ConsumeTask();
			mConsumeTask.execute(purchaseToken);
		}
	}
	
	// 購入履歴の商品の消費(Consume)中かどうか
	public boolean isConsuming() {
		boolean ret = false;
		if (mService != null) {
			if (mConsumeTask != null) {
				if (mConsumeTask.getStatus() == AsyncTask.Status.RUNNING) {
					ret = true;
				} else {
					mConsumeTask = null;
				}
			}
		}
		return ret;
	}
	
	// 購入履歴の商品の消費(Consume)結果を取得する
	public int getConsumeResult() {
		// Holds the raw service response code; 0 (BILLING_RESPONSE_RESULT_OK) means the item was
		// consumed.
		return mConsumeResult;
	}
	
	// アプリの終了時に呼び出す必要あり
	public void onDestroy() {
		// Skipped when never connected or already disconnected, because mService is null in both
		// cases.
		if (mService != null) {
			mActivity.unbindService(mServiceConn);
		}
	}
	
	// 購入画面の結果に応じて最終的な購入結果の状態を決める
	//   Activityのコールバックから呼び出される
	private void onBuyResult(int resultCode, Intent data) {
		Log.d(TAG, "onBuyResult=" + Integer.toString(resultCode));
		
		switch (resultCode) {
		case Activity.RESULT_OK:
			// A missing RESPONSE_CODE extra counts as error 6; the data and signature extras may
			// then be null.
			mResultCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
			mPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			mDataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Log.d(TAG, "RESPONSE_CODE=" + Integer.toString(mResultCode));
			Log.d(TAG, "INAPP_PURCHASE_DATA=" + ((mPurchaseData != null) ? mPurchaseData : "(null)"));
			Log.d(TAG, "INAPP_DATA_SIGNATURE=" + ((mDataSignature != null) ? mDataSignature : "(null)"));
			break;
		case Activity.RESULT_CANCELED:
			// Example: the user backs out of the buy screen, so Activity.RESULT_CANCELED gives
			// code 1 and clears the previous data.
			mResultCode = BILLING_RESPONSE_RESULT_USER_CANCELED;
			mPurchaseData = null;
			mDataSignature = null;
			break;
		default:
			mResultCode = BILLING_RESPONSE_RESULT_ERROR;
			break;
		}
		
		// Clearing this field ends isPurchasing() for every outcome.
		mPurchaseTask = null;
	}
	
	// このサービス(IInAppBillingService)では getBuyIntent() の結果に応じたコールバックが無い
	// 代わりに Activity 自体のコールバックを使う
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Other request codes are ignored, so the host can forward all of its results here.
		case REQUEST_CODE_IAB_BUY:
			onBuyResult(resultCode, data);
			break;
		}
	}
	
	// 購入履歴を取得している時にpurchaseDataのデータを格納しておく
	//   JSONObjectの文字列として保持しておき、getPurchaseData(int)で取得する
	private static class SignedPurchaseData {
		public String purchaseData;
		public String signature;
		public SignedPurchaseData(String d, String s) {
			purchaseData = d;
			signature = s;
		}
	}
	
	// 商品の情報
	private static class SkuDetail {
		public String productId;
		public String type;
		public String price;
		public long price_amount_micros;
		public String price_currency_code;
		public String title;
		public String description;
		/**
		 * Every listed key is required; a missing key or bad JSON throws RuntimeException, which
		 * stops GetSkuDetailsTask.
		 */
		public SkuDetail(String s) {
			try {
				JSONObject jsonObject = new JSONObject(s);
				productId = jsonObject.getString("productId");
				type = jsonObject.getString("type");
				price = jsonObject.getString("price");
				price_amount_micros = jsonObject.getLong("price_amount_micros");
				price_currency_code = jsonObject.getString("price_currency_code");
				title = jsonObject.getString("title");
				description = jsonObject.getString("description");
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		@Override
		public String toString() {
			return title;
		}
		public JSONObject toJSONObject() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("productId", productId);
				jsonObject.put("type", type);
				jsonObject.put("price", price);
				jsonObject.put("price_amount_micros", price_amount_micros);
				jsonObject.put("price_currency_code", price_currency_code);
				jsonObject.put("title", title);
				jsonObject.put("description", description);
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
			return jsonObject;
		}
	}
	
	// 課金サービスの利用可否を取得するタスク
	class CheckBillingSupportedTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The service returns a response code; only 0 means in-app billing v3 is supported
				// for this package.
				return mService.isBillingSupported(IAB_API_VERSION, mActivity.getPackageName(), IAB_TYPE_INAPP);
			} catch (RemoteException ex) {
				throw new RuntimeException(ex);
			}
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Checks for null before comparing, so the unboxing cannot fail.
			mBillingSupported = (result != null) && (result == BILLING_RESPONSE_RESULT_OK);
			mCheckBillingSupportedTask = null;
		}
	}
	
	// 商品の情報を取得するタスク
	class GetSkuDetailsTask extends AsyncTask<Void, Void, ArrayList<SkuDetail>> {
		@Override
		protected ArrayList<SkuDetail> doInBackground(Void... params) {
			try {
				// 指定IDのアイテムの情報を取得する
				{
					// getSkuDetailsに渡す引数の組み立て
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("ITEM_ID_LIST", mSkuList);
					// サービスからアイテム詳細情報を取得
					Bundle skuDetails = mService.getSkuDetails(IAB_API_VERSION, mActivity.getPackageName(), IAB_TYPE_INAPP, bundle);
					if (skuDetails == null) {
						Log.e(TAG, "buy: failed getSkuDetails()");
						return null;
					} else {
						// サービスからの結果（詳細）をJSONデータから ArrayList に変換
						ArrayList<SkuDetail> skuDetailsList = new ArrayList<SkuDetail>();
						// A non-OK response yields an empty list rather than null, so
						// getSkuDetailCount() is 0 either way.
						int response = skuDetails.getInt("RESPONSE_CODE");
						if (response == BILLING_RESPONSE_RESULT_OK) {
							ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
							for (String thisResponse : responseList) {
								SkuDetail d = new SkuDetail(thisResponse);
								// ログ
								Log.i(TAG, "productId=" + d.productId);
								Log.i(TAG, "type=" + d.type);
								Log.i(TAG, "price=" + d.price);
								Log.i(TAG, "price_amount_micros=" + d.price_amount_micros);
								Log.i(TAG, "price_currency_code=" + d.price_currency_code);
								Log.i(TAG, "title=" + d.title);
								Log.i(TAG, "description=" + d.description);
								// リストに追加
								skuDetailsList.add(d);
							}
						}
						return skuDetailsList;
					}
				}
			} catch (RemoteException ex) {
				throw new RuntimeException(ex);
			}
		}
		@Override
		protected void onPostExecute(ArrayList<SkuDetail> newSkuDetails) {
			// Replaces the whole list; a null from a failed call also clears the earlier details.
			mSkuDetails = newSkuDetails;
		}
	}
	
	// 購入要求タスク
	class PurchaseTask extends AsyncTask<String, Void, PendingIntent> {
		@Override
		protected PendingIntent doInBackground(String... params) {
			try {
				// 引数の準備
				String productId = params[0];
				String payload = params[1];

				// 購入要求
				UUID uuid = UUID.fromString(payload);
				long msb = uuid.getMostSignificantBits();
				long lsb = uuid.getLeastSignificantBits();
				// Lays out the 128-bit UUID as 16 big-endian bytes: the most significant half
				// first, then the least.
				byte[] bytes = new byte[] {
					(byte) ((msb >> 56) & 0xFF),
					(byte) ((msb >> 48) & 0xFF),
					(byte) ((msb >> 40) & 0xFF),
					(byte) ((msb >> 32) & 0xFF),
					(byte) ((msb >> 24) & 0xFF),
					(byte) ((msb >> 16) & 0xFF),
					(byte) ((msb >> 8) & 0xFF),
					(byte) ((msb >> 0) & 0xFF),
					
					(byte) ((lsb >> 56) & 0xFF),
					(byte) ((lsb >> 48) & 0xFF),
					(byte) ((lsb >> 40) & 0xFF),
					(byte) ((lsb >> 32) & 0xFF),
					(byte) ((lsb >> 24) & 0xFF),
					(byte) ((lsb >> 16) & 0xFF),
					(byte) ((lsb >> 8) & 0xFF),
					(byte) ((lsb >> 0) & 0xFF),
				};
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				bytes = md.digest(bytes);
				// The SHA-1 digest is 20 bytes, and Base64 without line wraps turns it into a
				// 28-character payload.
				payload = Base64.encodeToString(bytes, Base64.NO_WRAP);
				Bundle buyIntentBundle = mService.getBuyIntent(IAB_API_VERSION, mActivity.getPackageName(), productId, IAB_TYPE_INAPP, payload);
				if (buyIntentBundle == null) {
					Log.d(TAG, "PurchaseTask: failed getBuyIntent()");
					return null;
				} else {
					// A missing BUY_INTENT also yields null, which onPostExecute treats as a
					// failed request.
					return buyIntentBundle.getParcelable("BUY_INTENT");
				}
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}
		@Override
		protected void onPostExecute(PendingIntent result) {
			try {
				// Both failure paths set code 6 and clear mPurchaseTask. On success mPurchaseTask
				// stays set until onActivityResult() delivers REQUEST_CODE_IAB_BUY.
				if (result == null) {
					// 購入要求失敗扱いにしてタスク完了
					mResultCode = BILLING_RESPONSE_RESULT_ERROR;
					mPurchaseTask = null;
				} else {
					// 購入処理（結果はActivityのonActivityResultからくる）
					mActivity.startIntentSenderForResult(result.getIntentSender(), REQUEST_CODE_IAB_BUY, new Intent(), 0, 0, 0);
				}
			} catch (IntentSender.SendIntentException ex) {
				Log.e(TAG, "PurchaseTask.onPostExecute", ex);
				// 購入要求失敗扱いにしてタスク完了
				mResultCode = BILLING_RESPONSE_RESULT_ERROR;
				mPurchaseTask = null;
			}
		}
	}
	
	// 購入履歴を取得するタスク
	class GetPurchasesTask extends AsyncTask<Void, Void, ArrayList<SignedPurchaseData>> {
		@Override
		protected ArrayList<SignedPurchaseData> doInBackground(Void... paramArrayOfParams) {
			try {
				// ユーザーが過去に購入した商品の個数と情報を取得
				ArrayList<SignedPurchaseData> purchaseDataList = new ArrayList<SignedPurchaseData>();
				// Starts with a null token to fetch the first page, and keeps fetching while the
				// service returns INAPP_CONTINUATION_TOKEN.
				String continuationToken = null;
				do {
					// ユーザーの購入したアイテム情報を取得
					Bundle ownedItems = mService.getPurchases(IAB_API_VERSION, mActivity.getPackageName(), IAB_TYPE_INAPP, continuationToken);
					if (ownedItems == null) {
						Log.d(TAG, "GetPurchasesTask: failed getPurchases()");
						return null;
					} else {
						// Reset for each page so that a non-OK response ends the loop instead of
						// repeating the same page.
						continuationToken = null;
						// 購入履歴のチェック
						int responseCode = ownedItems.getInt("RESPONSE_CODE");
						if (responseCode == BILLING_RESPONSE_RESULT_OK) {
							ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							ArrayList<String> purchaseDataList2 = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							// The three lists are parallel, so index n refers to the same purchase
							// in each.
							for (int n = 0; n < purchaseDataList2.size(); n++) {
								String productId = ownedSkus.get(n);
								String purchaseData = purchaseDataList2.get(n);
								String signature = signatureList.get(n);
								// ログ
								Log.d(TAG, "productId=" + productId);
								Log.d(TAG, "json=" + purchaseData);
								Log.d(TAG, "signature=" + (((signature != null) && (signature.length() != 0)) ? signature : "(empty)"));
								// 署名の検証と格納
								if ((signature == null) || (signature.length() == 0)) {
									Log.e(TAG, String.format("getPurchases: signature not found: %1$s", productId));
									// android.test.* の商品の場合のみ署名のチェックをスキップ
									if (!productId.startsWith("android.test.")) {
										continue;
									}
								} else {
									if (verify(purchaseData, signature) == false) {
										Log.e(TAG, String.format("getPurchases: failed verify(): %1$s", productId));
										// android.test.* の商品の場合のみ署名のチェックをスキップ
										if (!productId.startsWith("android.test.")) {
											continue;
										}
									}
								}
								purchaseDataList.add(new SignedPurchaseData(purchaseData, signature));
							}
							// 追加の購入情報があるかどうか
							continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
						}
					}
				} while (continuationToken != null);
				return purchaseDataList;
			} catch (RemoteException e) {
				Log.e(TAG, "getPurchases", e);
				throw new RuntimeException(e);
			}
		}
		@Override
		protected void onPostExecute(ArrayList<SignedPurchaseData> result) {
			// A null from a failed call clears the previous history, so getPurchaseDataCount()
			// drops to 0.
			if (result != null) {
				mPurchaseDataList = result;
			} else {
				mPurchaseDataList = null;
			}
		}
	}
	
	// 購入品のコンシューム（消費）タスク
	class ConsumeTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				String purchaseToken = params[0];
				// Returns the service's response code, which onPostExecute stores as
				// mConsumeResult.
				return mService.consumePurchase(IAB_API_VERSION, mActivity.getPackageName(), purchaseToken);
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		}
		@Override
		protected void onPostExecute(Integer result) {
			mConsumeResult = result;
		}
	}
}
