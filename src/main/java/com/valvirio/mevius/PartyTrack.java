/*
 * Starts the PartyTrack SDK with fixed values and forwards payment events to it.
 */
package com.valvirio.mevius;

import com.unity3d.player.UnityPlayer;

import it.partytrack.sdk.Track;

public class PartyTrack {
    public static void start() {
        // Passes the application context rather than the activity itself.
        Track.start(UnityPlayer.currentActivity.getApplicationContext(),
                    0,
                    "YOUR_PARTYTRACK_APP_KEY");
    }

    public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
        // Passes all four values unchanged to the SDK.
        Track.payment(itemName, itemPrice, itemPriceCurrency, itemNum);
    }
}
