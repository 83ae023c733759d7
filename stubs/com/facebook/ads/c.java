// Stand-in for Facebook Audience Network's AdError under the obfuscated name the app uses (com.facebook.ads.c).
package com.facebook.ads;

public class c {
}
