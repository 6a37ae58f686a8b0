/*
 * Hosts a Unity player inside a NativeActivity: onCreate applies an optional theme, sets up the
 * AppCompat delegate, makes a MeviusUnityPlayer the content view and builds the billing, cloud
 * messaging and advertising id helpers. Key, touch and motion events, focus and configuration
 * changes, and pause and resume go to the player. Lifecycle and content-view calls are mirrored
 * into a lazily created AppCompatDelegate. The public store, messaging and advertising id methods
 * only forward to helpers made in onCreate, so they need onCreate to have run first. Permission
 * requests start with one call and are then polled: a busy flag is set on request and cleared once
 * the grant bitmask is stored.
 */
package com.valvirio.mevius;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.blogspot.android_developers.PRNGFixes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

public class MeviusActivity extends NativeActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, AppCompatCallback {
    static {
        /* java + openssl PRNG fixes */
        PRNGFixes.apply();
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  static member variables
    //  ---------------------------------------------------------------------------------------------------------
    static final private int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only records results
     * that carry this code.
     */
    static final private int PERMISSIONS_REQUEST = 9001;
    static private String TAG = "MeviusActivity";

    //  ---------------------------------------------------------------------------------------------------------
    //  member variables
    //  ---------------------------------------------------------------------------------------------------------
    private AppCompatDelegate mDelegate = null;
    /**
     * Set in onCreate; every input, focus, configuration and lifecycle forward below uses it
     * without a null check.
     */
    protected UnityPlayer mUnityPlayer;

    /**
     * Created in onCreate; onDestroy and onActivityResult check it for null before use.
     */
    private InAppBilling mInAppBilling = null;
    private CloudMessaging mCloudMessaging = null;
    private AdvertisingId mAdvertisingId = null;

    /**
     * True from a successful requestAndroidPermissions until the matching
     * onRequestPermissionsResult, and blocks a second request meanwhile.
     */
    private boolean mRequestingPermissions = false;
    /**
     * Bitmask from the last finished request: bit i is set when the i-th requested permission was
     * granted.
     */
    private int mRequestPermissionsResult = 0;

    /**
     * When true, supportRequestWindowFeature reports success without asking the delegate.
     */
    private boolean mIgnoreRequestWindowFeature = false;

    //  ---------------------------------------------------------------------------------------------------------
    //  constructor
    //  ---------------------------------------------------------------------------------------------------------
    public MeviusActivity() {
        // Below API 16, each line below reads the static SERIAL_EXECUTOR that the task types
        // inherit from AsyncTask, so AsyncTask is set up on the thread building this activity;
        // getClass() only turns the read into a statement.
        if (Build.VERSION.SDK_INT < 16) {

            // load the AsyncTask subclasses early on older Android versions
            AchievementsResetAllApi.SERIAL_EXECUTOR.getClass();
            CloudMessaging.RegisterTask.SERIAL_EXECUTOR.getClass();
            InAppBilling.ConsumeTask.SERIAL_EXECUTOR.getClass();
            InAppBilling.GetPurchasesTask.SERIAL_EXECUTOR.getClass();
            InAppBilling.GetSkuDetailsTask.SERIAL_EXECUTOR.getClass();
            InAppBilling.PurchaseTask.SERIAL_EXECUTOR.getClass();
            AdvertisingId.GetAdvertisingIdTask.SERIAL_EXECUTOR.getClass();
        }
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  AppCompat delegate and Play Services
    //  ---------------------------------------------------------------------------------------------------------
    public AppCompatDelegate getDelegate() {
        // Created on first use, so the theme and window code in onCreate and any later callback
        // share one delegate instance.
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, this);
        }
        return mDelegate;
    }

    /**
     * Returns true only for SUCCESS; any other code returns false, and a dialog is shown only when
     * the error is user-recoverable.
     */
    private boolean checkPlayServices() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {

                // The dialog uses request code 9000; onActivityResult passes every result to
                // billing before the base class.
                GooglePlayServicesUtil.getErrorDialog(result,
                        this, PLAY_SERVICES_RESOLUTION_REQUEST
                ).show();
            }
            return false;
        }
        return true;
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  override Activity methods
    //  ---------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // load theme
        {
            // Looks the style up by name, so a build without an AppTheme style gets 0 and keeps
            // the manifest theme.
            final String APP_THEME = "AppTheme";
            String packageName = this.getPackageName();
            int resId = this.getResources().getIdentifier(APP_THEME, "style", packageName);
            if (resId != 0) {
                // With force false, the style fills in only attributes the current theme does not
                // already define.
                getTheme().applyStyle(resId, false);
            }
        }

        // Window features must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The delegate's view factory has to be installed before super.onCreate inflates or sets
        // up any views.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        // Used to get a NativeActivity surface instead of a SurfaceView surface
        getWindow().takeSurface(null);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // Used to create UnityPlayers related objects
        mUnityPlayer = new MeviusUnityPlayer(this);

        // Full screen is the default; the player's settings must hold hide_status_bar as false to
        // keep the status bar.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Used to create UnityPlayers graphics view
        setContentView(mUnityPlayer);

        // Give focus to the unity view
        mUnityPlayer.requestFocus();

        // The helpers are built after the player exists and are torn down in onDestroy.
        mInAppBilling = new InAppBilling(this);
        mCloudMessaging = new CloudMessaging(this);
        mAdvertisingId = new AdvertisingId(this);

        // The boolean result is not used here; a recoverable failure only brings up the error
        // dialog.
        checkPlayServices();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The delegate's post-create step runs after the base class has finished its own.
        getDelegate().onPostCreate(savedInstanceState);
    }

    // Notify the application when the device configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The player sees the new configuration before the delegate does.
        mUnityPlayer.configurationChanged(newConfig);

        getDelegate().onConfigurationChanged(newConfig);
    }

    // Notify the application when the windows focus changes
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Force event injection of multiple key events by overriding dispatchKeyEvent().
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE carries several characters or repeats in one event; the player takes it
        // whole instead of through normal key dispatch.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning the player's result tells Android whether the key was consumed.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch and generic motion events, such as joystick or mouse input, likewise reach the
        // player directly.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        // Keeps the delegate's title in step with the activity title.
        getDelegate().setTitle(title);
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  override Activity lifecycle methods
    //  ---------------------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();

        getDelegate().onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing the player after super.onPause lets the base class finish its pause work first.
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mUnityPlayer.resume();

        // Rechecked on every resume, so the error dialog can show again after the user returns
        // from fixing Play Services.
        checkPlayServices();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        getDelegate().onPostResume();
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  In-app Billing methods
    //  ---------------------------------------------------------------------------------------------------------
    public void initializeStore(String skuList, boolean useDummy) {
        // Each store method forwards to mInAppBilling with no checks of its own, so all of them
        // depend on onCreate having run.
        mInAppBilling.initializeStore(skuList, useDummy);
    }

    public boolean isInitializingStore() {
        return mInAppBilling.isInitializingStore();
    }

    public boolean isBillingSupported() {
        return mInAppBilling.isBillingSupported();
    }

    public void updateSkuDetails() {
        mInAppBilling.updateSkuDetails();
    }

    public boolean isUpdatingSkuDetails() {
        return mInAppBilling.isUpdatingSkuDetails();
    }

    public int getSkuDetailCount() {
        return mInAppBilling.getSkuDetailCount();
    }

    public String getSkuDetail(int index) {
        return mInAppBilling.getSkuDetail(index);
    }

    public void purchase(String productId, String userId) {
        mInAppBilling.purchase(productId, userId);
    }

    public boolean isPurchasing() {
        return mInAppBilling.isPurchasing();
    }

    public int getPurchaseResult() {
        return mInAppBilling.getPurchaseResult();
    }

    public String getPurchaseData() {
        return mInAppBilling.getPurchaseData();
    }

    public String getPurchaseSignature() {
        return mInAppBilling.getPurchaseSignature();
    }

    public void getPurchases() {
        mInAppBilling.getPurchases();
    }

    public boolean isGettingPurchases() {
        return mInAppBilling.isGettingPurchases();
    }

    public int getPurchaseDataCount() {
        return mInAppBilling.getPurchaseDataCount();
    }

    public String getPurchaseData(int index) {
        return mInAppBilling.getPurchaseData(index);
    }

    public String getPurchaseSignature(int index) {
        return mInAppBilling.getPurchaseSignature(index);
    }

    public void consume(String purchaseToken) {
        mInAppBilling.consume(purchaseToken);
    }

    public boolean isConsuming() {
        return mInAppBilling.isConsuming();
    }

    public int getConsumeResult() {
        return mInAppBilling.getConsumeResult();
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  Cloud Messaging methods
    //  ---------------------------------------------------------------------------------------------------------
    public void registerCloudMessaging(String senderId) {
        // Messaging calls forward to the helper made in onCreate; the helper is closed in
        // onDestroy.
        mCloudMessaging.register(senderId);
    }

    public boolean isRegisteringCloudMessaging() {
        return mCloudMessaging.isRegistering();
    }

    public String getCloudMessagingError() {
        return mCloudMessaging.getError();
    }

    public String getCloudMessagingRegistrationId() {
        return mCloudMessaging.getRegistrationId();
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  Advertising Id methods
    //  ---------------------------------------------------------------------------------------------------------  
    public void requestAdvertisingId() {
        // Advertising id calls likewise forward to the helper made in onCreate.
        mAdvertisingId.requestAdvertisingId();
    }

    public boolean isRequestingAdvertisingId() {
        return mAdvertisingId.isRequestingAdvertisingId();
    }

    public String getAdvertisingId() {
        return mAdvertisingId.getAdvertisingId();
    }

    public boolean isTrackingEnabled() {
        return mAdvertisingId.isTrackingEnabled();
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  override Activity callbacks
    //  ---------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Helpers are shut down before the player quits, and the base class is destroyed before
        // the delegate.
        if (mCloudMessaging != null) {
            mCloudMessaging.close();
        }

        if (mInAppBilling != null) {
            mInAppBilling.onDestroy();
        }

        mUnityPlayer.quit();

        super.onDestroy();

        getDelegate().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing sees every result first, whatever the request code, and the base class is still
        // called afterwards.
        if (mInAppBilling != null) {
            mInAppBilling.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  Android Permissions methods
    //  ---------------------------------------------------------------------------------------------------------
    public boolean checkSelfAndroidPermission(String permission) {
        // Maps the compat check to a boolean: true only for PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowRequestAndroidPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    /**
     * Takes a comma-separated list, e.g. "A,B" becomes two names; split does not trim, so "A, B"
     * gives a second name with a leading space.
     */
    public boolean requestAndroidPermissions(String permissions) {

        // Only one request at a time; a call while another is pending returns false and changes
        // nothing.
        if (!mRequestingPermissions) {
            try {
                ActivityCompat.requestPermissions(this, permissions.split(","), PERMISSIONS_REQUEST);
            } catch (Exception ex) {
                // On an exception the busy flag stays false, so the caller may try again.
                return false;
            }
            // The flag is set only after requestPermissions returns, and is cleared only in
            // onRequestPermissionsResult.
            mRequestingPermissions = true;

            return true;
        }

        return false;
    }

    public boolean isRequestingAndroidPermissions() {
        return mRequestingPermissions;
    }

    /**
     * Meaningful once isRequestingAndroidPermissions turns false; until then it holds the previous
     * request's bitmask.
     */
    public int getRequestAndroidPermissionsResult() {
        return mRequestPermissionsResult;
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  override ActivityCompat.OnRequestPermissionsResultCallback callback
    //  ---------------------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Logs each permission name with its raw grant code, which is 0 for granted and -1 for
        // denied.
        for (int i = 0; i < permissions.length; i++) {
            Log.d(TAG, permissions[i] + "=" + grantResults[i]);
        }

        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // Reset first so bits from an earlier request never carry over; if the arrays come
                // back empty the result is 0.
                mRequestPermissionsResult = 0;
                for (int i = 0; i < permissions.length; i++) {
                    // Example: for "A,B" with A granted and B denied, bit 0 is set and bit 1 is
                    // not, giving 1. Since int shifts use the count mod 32, a 33rd permission
                    // would map back onto bit 0.
                    mRequestPermissionsResult |= ((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? (1 << i) : 0);
                }
                // Clearing the flag last means a poller that sees it false also sees the finished
                // bitmask.
                mRequestingPermissions = false;
                break;
        }
    }

    //  ---------------------------------------------------------------------------------------------------------
    //  AppCompat methods
    //  ---------------------------------------------------------------------------------------------------------
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // All content-view calls go through the delegate so that AppCompat can wrap the views in
        // its own decor.
        getDelegate().addContentView(view, params);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    public boolean supportRequestWindowFeature(int featureId) {
        // Otherwise the delegate decides and reports whether the feature was accepted.
        if (mIgnoreRequestWindowFeature) {
            return true;
        } else {
            return getDelegate().requestWindowFeature(featureId);
        }
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Action mode start and finish callbacks are required by AppCompatCallback and do nothing
     * here.
     */
    @CallSuper
    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    @CallSuper
    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    @CallSuper
    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // Returning null lets the delegate create its own action mode.
        return null;
    }

    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        // The action mode, the support action bar and the menu inflater all come from the delegate
        // rather than the framework activity.
        return getDelegate().startSupportActionMode(callback);
    }

    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Nullable
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }
}
