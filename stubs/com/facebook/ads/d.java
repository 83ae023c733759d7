// Stand-in for Facebook Audience Network's AdListener under the obfuscated name the app uses (com.facebook.ads.d):
// a(ad) loaded, a(ad, error) error, b(ad) clicked, c(ad) impression logged.
package com.facebook.ads;

public interface d {
    void a(a_2 ad);

    void a(a_2 ad, c error);

    void b(a_2 ad);

    void c(a_2 ad);
}
