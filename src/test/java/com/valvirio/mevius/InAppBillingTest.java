/*
 * Drives MeviusActivity's billing calls against an InAppBillingService in this process, which
 * Robolectric returns when the activity binds the intent from
 * ProductFlavorConfig.createIabServiceIntent. Each call finishes later, so every test polls the
 * matching flag before reading results, as the game does. The store holds two products, while the
 * list passed to initializeStore also names gem_unknown, which the store lacks. Purchases the
 * tests add give owned items and tokens to consume.
 */
package com.valvirio.mevius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    private Application app;
    private MeviusActivity activity;
    private InAppBillingService store;

    @Before
    public void initializeStore() throws Exception {
        activity = Robolectric.buildActivity(MeviusActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        store = new InAppBillingService(app);
        // Prices are in micros: 120000000 / 1000000 gives 120 yen.
        store.addProduct("gem100", "¥120", 120000000L, "JPY", "100 gems", "A pouch of gems");
        store.addProduct("gem500", "¥480", 480000000L, "JPY", "500 gems", "A chest of gems");
        // The binding must be registered before initializeStore, since the store is reached only
        // through this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                ProductFlavorConfig.createIabServiceIntent(activity, false),
                new ComponentName("com.android.vending", "InAppBillingService"), store);

        activity.initializeStore("gem100,gem500,gem_unknown", false);
        assertTrue(activity.isInitializingStore());
        Poll.until(() -> !activity.isInitializingStore());
    }

    @Test
    public void storeIsBoundAndBillingSupported() {
        assertTrue(activity.isBillingSupported());
    }

    @Test
    public void productDetailsOfHeldProducts() throws Exception {
        activity.updateSkuDetails();
        Poll.until(() -> !activity.isUpdatingSkuDetails());
        // Only the two products the store holds come back, gem_unknown being left out, and index 1
        // is gem500 here.
        assertEquals(2, activity.getSkuDetailCount());
        JSONObject gem500 = new JSONObject(activity.getSkuDetail(1));
        assertEquals("gem500", gem500.getString("productId"));
        assertEquals("¥480", gem500.getString("price"));
        assertEquals(480000000L, gem500.getLong("price_amount_micros"));
        assertEquals("500 gems", gem500.getString("title"));
    }

    /**
     * Starts a purchase and waits until the store screen is started; getNextStartedActivity
     * removes it, so the next call waits for a new one.
     */
    private Intent purchaseScreen(String productId, String userId) throws Exception {
        activity.purchase(productId, userId);
        Poll.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void purchaseIsAnsweredByTheStoreScreen() throws Exception {
        UUID user = UUID.randomUUID();
        Intent screen = purchaseScreen("gem100", user.toString());
        // The expected payload is the SHA-1 of the UUID's 16 bytes, most significant half first,
        // Base64-encoded without line breaks.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(ByteBuffer.allocate(16)
                .putLong(user.getMostSignificantBits()).putLong(user.getLeastSignificantBits()).array());
        assertEquals("gem100", screen.getStringExtra("sku"));
        assertEquals(Base64.encodeToString(sha1, Base64.NO_WRAP), screen.getStringExtra("payload"));
        assertTrue(activity.isPurchasing());

        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // A cancelled result with no data ends purchasing with result 1 and no purchase data.
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isPurchasing());
        assertEquals(1, activity.getPurchaseResult());
        assertNull(activity.getPurchaseData());

        screen = purchaseScreen("gem100", user.toString());
        // store.pay builds the result intent for the screen it is given, carrying purchase data
        // and the signature, and these come back through the getters.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, store.pay(screen, "c2lnbmF0dXJl"));
        assertEquals(0, activity.getPurchaseResult());
        assertEquals("gem100", new JSONObject(activity.getPurchaseData()).getString("productId"));
        assertEquals("c2lnbmF0dXJl", activity.getPurchaseSignature());
    }

    @Test
    public void purchaseOfUnknownProductFails() throws Exception {
        activity.purchase("gem_unknown", UUID.randomUUID().toString());
        Poll.until(() -> !activity.isPurchasing());
        assertEquals(6, activity.getPurchaseResult());
    }

    @Test
    public void ownedPurchasesKeepOnlyVerifiedOrTestProducts() throws Exception {
        // Of the two owned purchases only the test product comes back, with its data unchanged and
        // an empty signature.
        String testData = store.addPurchase("android.test.purchased", "", "");
        store.addPurchase("gem100", "", Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        activity.getPurchases();
        Poll.until(() -> !activity.isGettingPurchases());
        assertEquals(1, activity.getPurchaseDataCount());
        assertEquals(testData, activity.getPurchaseData(0));
        assertEquals("", activity.getPurchaseSignature(0));
    }

    @Test
    public void keyFollowsTheRegionalPackage() {
        // Each regional package name must map to its own key, four in all, while the .debug
        // variant and the debug flag both give the _j key.
        String j = key("com.valvirio.android_googleplay.mobiusff_j");
        String ne = key("com.valvirio.android_googleplay.mobiusff_ne");
        String kr = key("com.valvirio.android_googleplay.mobiusff_kr");
        String tc = key("com.valvirio.android_googleplay.mobiusff_tc");
        assertEquals(4, new java.util.HashSet<>(java.util.Arrays.asList(j, ne, kr, tc)).size());
        assertEquals(j, key("com.valvirio.android_googleplay.mobiusff_ne.debug"));
        assertEquals(j, ProductFlavorConfig.getBase64PublicKey(activity, true));
    }

    private String key(final String packageName) {
        return ProductFlavorConfig.getBase64PublicKey(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        }, false);
    }

    @Test
    public void consumeOwnedAndUnknownTokens() throws Exception {
        String token = new JSONObject(store.addPurchase("gem100", "", "")).getString("purchaseToken");
        // The first consume of an owned token returns 0; repeating it returns 8 because the token
        // is already spent.
        assertEquals(0, consume(token));
        assertEquals(8, consume(token));
    }

    private int consume(String token) throws Exception {
        activity.consume(token);
        Poll.until(() -> !activity.isConsuming());
        return activity.getConsumeResult();
    }
}
