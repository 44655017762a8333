// Stand-in for the Google Mobile Ads service, which no reachable registry serves: it shows and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Empty here, whereas the library's call starts the Mobile Ads SDK for the given app code.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
