// Stand-in for the PartyTrack tracking SDK (an ad-tracking service that no registry serves and
// that can't be reached from here). It sends nothing: it logs what it is given under "PartyTrack".
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public final class Track {
    private static final String TAG = "PartyTrack";

    private Track() {
    }

    public static void start(Context context, int appId, String appKey) {
        Log.i(TAG, "start(" + context + ", " + appId + ", " + appKey + ")");
    }

    public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
        Log.i(TAG, "payment(" + itemName + ", " + itemPrice + ", " + itemPriceCurrency + ", " + itemNum + ")");
    }
}
