// Stand-in for Facebook Audience Network's com.facebook.ads.AdError: handed to onError when no ad is served.
package com.facebook.ads;

public class AdError {
}
