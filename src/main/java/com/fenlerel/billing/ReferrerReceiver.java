/*
 * Stores the install referrer from the Play Store's INSTALL_REFERRER broadcast. The "referrer"
 * extra is URL-decoded as UTF-8 and written under the "referrer" key of the billing preferences,
 * where BillingManager.adjustSkuForReferrer reads it.
 */
package com.fenlerel.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.fenlerel.msdict.viewer.MSDictApp;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	Log.d("",intent.toString());
    	
    	if(intent != null)
	    	try{
	    		
	    		
				// Any exception in this block, such as a null action or a malformed percent
				// escape, is only logged, so nothing is stored and the broadcast does not fail.
				if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
					String rawReferrer = intent.getStringExtra("referrer");
					if (rawReferrer != null) {
						String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
			    		Log.d("","ReferrerReceiver.onReceive(Context, Intent)\nRaw referrer: " +
			    	    		rawReferrer + "\n" +
			    				"Referrer: " + referrer);
	
	
			    		SharedPreferences prefs = MSDictApp.getBillingPreferences (context);
			    		Editor editor = prefs.edit();
			    		editor.putString("referrer", referrer);
			    		// commit writes synchronously, so the value is saved before onReceive
			    		// returns.
			    		editor.commit();
					}

				}
	    	}catch(Exception e){
	    		Log.d("",e.toString());
	    	}

    }

}
