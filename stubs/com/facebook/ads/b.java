// Stand-in for Facebook Audience Network's AdChoicesView under the obfuscated name the app uses
// (com.facebook.ads.b): an empty view.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class b extends FrameLayout {
    public b(Context context, l ad, boolean expandable) {
        super(context);
    }
}
