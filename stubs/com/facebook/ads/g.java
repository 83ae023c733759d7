// Stand-in for Facebook Audience Network's banner AdView under the obfuscated name the app uses
// (com.facebook.ads.g): b() destroys it. com.facebook.ads.AdView implements it.
package com.facebook.ads;

public interface g {
    void b();
}
