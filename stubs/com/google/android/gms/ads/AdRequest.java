/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads is not served here).
 * Only the members this app calls. It never loads or shows an ad.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
