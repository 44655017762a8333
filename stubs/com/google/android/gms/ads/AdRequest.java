// Stand-in for the Google Mobile Ads service, which no reachable registry serves: it shows and fetches nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * Builds an empty request, whereas the library's Builder also takes keywords and other
         * targeting.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
