/*
 * Adds Android storage and device identity to RegistrationData. Records are persisted to the
 * private file ".reginfo" and to a copy on external storage named by the app's version code, and
 * the constructor loads the private file, falling back to the copy. checkAccess grants access for
 * premium billing or the American Heritage Plus app. Otherwise it consults the stored record,
 * saves any record this created, and asks AppConfig only when the record denies. getDeviceId
 * creates an id on first use from telephony, the Wi-Fi MAC or random numbers, and persists it.
 */
package com.fenlerel.msdict.viewer.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.flags.Flags;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Registration implementation class.
 */
public class RegistrationManager
    extends com.fenlerel.msdict.viewer.config.RegistrationData
{
	public interface RegistrationCallback
	{
		public void onDone();

		public void onFailed();
	}
	
	Context appContext;
    protected static RegistrationManager instance = null;

    /**
     * Builds a fresh manager instead of using the singleton; the constructor loads stored data,
     * and an id generated here is saved to both files.
     */
    static public String getRegistrationId(Context a_context)
    {
        RegistrationManager m;
        m = new RegistrationManager(a_context);
        
        return m.getDeviceId();
    }
    
    /**
     * Keeps ASCII digits only; for example "00:1A:2B" becomes "0012".
     */
    private static String digitsOnly(String str)
    {
        int i;
        int c;
        StringBuffer sb;
        
        sb = new StringBuffer();
        
        for (i = 0; i < str.length(); i++)
        {
            c = str.charAt(i);
            
            if (c >= '0' && c <= '9')
            {
                sb.append((char)c);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Path is external storage/Android/data/.<package>/<versionCode>, so each version code gets
     * its own file. The mkdirs result is ignored, and a failed package lookup throws
     * NameNotFoundException.
     */
    static File getBackupFile(Context context)
		throws PackageManager.NameNotFoundException
	{
        File res;
		File dir;
		String subDir;
		int ver;
		
		subDir = "/Android/data/." + context.getPackageName();

		dir = new File(Environment.getExternalStorageDirectory(), subDir);
		dir.mkdirs();
		
		ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

		res = new File(dir, String.valueOf(ver));

		return res;
	}
    
    /**
     * Tries the telephony id, then the Wi-Fi MAC address, both reduced to digits, and uses random
     * numbers only when both yield null.
     */
    String generateDeviceId()
    {
        TelephonyManager tm;
        WifiManager     wm;
        String          deviceId;
        Random          rnd;
        
        tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        
        if (tm != null)
        {
            try
            {
                deviceId = tm.getDeviceId();
            }
            catch (SecurityException e)
            {
                // A denied permission is treated like a missing id and falls through to Wi-Fi.
                deviceId = null;
            }
            
	        if (deviceId != null)
	        {
	            deviceId = digitsOnly(deviceId);

	            return deviceId;
	        }
        }
        
        wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        
        if (wm != null)
        {
            deviceId = wm.getConnectionInfo().getMacAddress();
            
            if (deviceId != null)
            {
                deviceId = digitsOnly(deviceId);

                return deviceId;
            }
        }
        
        // generate pseudo-random ID
        rnd = new Random();
        
        // nextInt(0xFFFF) returns 0 to 65534, giving ids such as "1234-56789".
        deviceId = "" + rnd.nextInt(0xFFFF);
        deviceId += "-";
        deviceId += rnd.nextInt(0xFFFF);
        
        return deviceId;
    }
	
    protected RegistrationManager(Context a_context)
    {
        // The base class gets the dictionary manager's cache limit as its trial days, not the
        // value of getTrialDays.
        super(Flags.APP_ID, DictionaryManager.getInstance(a_context).getCacheLimit());
        
        appContext = a_context.getApplicationContext();
        loadRegistration();
    }

    /**
     * Unsynchronized lazy singleton; the context from the first call is the one kept.
     */
    static public RegistrationManager getInstance(Context a_context)
    {
        if (instance == null)
        {
        	instance = new RegistrationManager(a_context);
	        instance.loadRegistration();
        }
        
        return instance;
    }
    
	@Override
	public boolean checkAccess(int category, int variant)
    {
		if (BillingManager.checkPremium(appContext)) {
			return true;
		}
		
        if (MSDictApp.isAmericanHeritagePlus(appContext))
        {
            return true;
        }

        boolean res;
        
        res = super.checkAccess(category, variant);
        
        // Placed after super.checkAccess because getRecord may have appended a record;
        // saveRegistration returns at once when nothing is dirty.
        saveRegistration();
        
        if (!res)
        {
	        AppConfig cfg;
	        cfg = AppConfig.getInstance();
	        
	        // With no AppConfig instance, a denial from the record stands.
	        if (cfg != null)
	        {
	            res = cfg.isAccessGranted();
	        }
        }
        
        return res;
    }
	
	@Override
	public String getDeviceId()
	{
	    String res;
	    
	    res = super.getDeviceId();
	    
	    if (res != null)
	    {
	        return res;
	    }
	    
	    // Reached only while no id is stored, so setDeviceId does not throw here.
	    res = generateDeviceId();
	    
	    super.setDeviceId(res);
	    
	    saveRegistration();
	    
	    return res;
	}

	/**
	 * The backup is read only when opening or closing the private file throws IOException, for
	 * example when it does not exist. load swallows its own read errors, so a corrupt private file
	 * does not trigger the fallback.
	 */
	protected void loadRegistration()
    {
        FileInputStream f;
        
        try
        {
            f = appContext.openFileInput(".reginfo");
            load(f);
            f.close();
        }
        catch (IOException e)
        {
            try
            {
            	f = new FileInputStream(getBackupFile(appContext));
            	load(f);
            	f.close();
            }
            catch (Exception e1)
            {
            	// do nothing
            }
        }
    }
    
    /**
     * Writes both copies whenever data is dirty; a failure on one does not stop the other. The
     * second save runs even though the first cleared dirty.
     */
    public void saveRegistration()
    {
        boolean isDirty;
        
        isDirty = isDirty();
        
        if (!isDirty)
        {
            return;
        }
        
        FileOutputStream f;
        
        try
        {
            // MODE_PRIVATE replaces any previous contents of the file.
            f = appContext.openFileOutput(".reginfo", Context.MODE_PRIVATE);
        }
        catch (IOException e)
        {
        	f = null;
        }
        
        if (f != null)
        {
            try
            {
		        try
		        {
		            save(f);
		        }
		        finally
		        {
		            f.close();
		        }
            }
            catch (IOException e)
            {
                // do nothing
            }
        }
        
        try
        {
        	f = new FileOutputStream(getBackupFile(appContext));
        }
        catch (Exception e)
        {
        	f = null;
        }
        
        if (f != null)
        {
            try
            {
            	try
            	{
            		save(f);
            	}
            	finally
            	{
            		f.close();
            	}
            }
            catch (Exception e)
            {
            	// do nothing
            }
        }
    }
    
    /**
     * Priority: paid mode returns 365, then AppConfig's trial days, then the dictionary cache
     * limit.
     */
    public int getTrialDays()
    {
        AppConfig cfg;
        DictionaryManager dm = DictionaryManager.getInstance(appContext);
        
        if (dm.isPaidMode())
        {
            return 365;
        }
        
        cfg = AppConfig.getInstance();
        
        if (cfg != null)
        {
            return cfg.getTrialDays();
        }
        
        return dm.getCacheLimit();
    }
}
