// Stand-in for Facebook Audience Network's Ad under the obfuscated name the app uses (com.facebook.ads.a_2).
package com.facebook.ads;

public interface a_2 {
}
