// Stand-in for AdMob's com.google.android.gms.ads.AdRequest: a request carries nothing, as no ad is ever served.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
