package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Holds the device identity and entry database, mirrored in a private internal file and an
 * external copy.
 */
public class DeviceIdentity extends DeviceIdentityBase
{
	public static class IdentityException extends RuntimeException
	{
		IdentityException(String message)
		{
			super(message);
		}
	}
	
    Context context;
    
    public DeviceIdentity(Context context)
    {
    	super();
    	this.context = context;
    }

    /**
     * -1 means not yet computed; checksum yields 0..4095, so a real value is never negative.
     */
    private int cachedChecksum = -1;
    private String identity = null;
    private boolean fromPhone;

    /**
     * Returns the telephony device id, or null when there is no phone radio or the id has no
     * digits.
     */
    public static String getDeviceId(Context context)
    {
        TelephonyManager telmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        String devID = null;

        if (telmgr != null && telmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            Log.v("OfficeSuite", "Device type is " + telmgr.getPhoneType());
            final String did = telmgr.getDeviceId();
            Log.v("OfficeSuite", "Device id from phone is |" + did + "|");
            devID = did;
            
            // Ignore ids that contain no digits at all.
            if (devID != null && digitsOnly(devID).length() == 0)
                devID = null;
        }

        return devID;
    }

    /**
     * Keeps ASCII digits only, e.g. "35-12ab" becomes "3512".
     */
    private static String digitsOnly(String str)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if (ch >= '0' && ch <= '9')
                sb.append(ch);
        }
        return sb.toString();
    }
    
    /**
     * Every identity change is persisted at once, though saveToStorage writes nothing while
     * entries is null.
     */
    private void setIdentity(String id, boolean fromPhone)
    {
    	this.identity = id;
    	this.fromPhone = fromPhone;
    	
    	saveToStorage();
    }
    
    /**
     * first is the phone id, else the Wi-Fi MAC address, else null; second is true only when the
     * phone id was used.
     */
    public static Pair<String, Boolean> lookupDeviceId(Context context)
    {
    	boolean isPhone = false;
        TelephonyManager telmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        String devID = null;

        if (telmgr != null && telmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            Log.v("OfficeSuite", "Device type is " + telmgr.getPhoneType());
            String did = null;
            try
            {
            	did = telmgr.getDeviceId();
            }
            catch (Throwable t)
            {
            	// ignore
            }
            Log.v("OfficeSuite", "Device id from phone is |" + did + "|");
            devID = did;
            
            // Ignore ids that contain no digits at all.
            if (devID != null && digitsOnly(devID).length() == 0)
                devID = null;
            // The MAC fallback leaves isPhone false, so the literal id is stored instead of the
            // "IMEI" marker.
            if (devID != null)
            	isPhone = true;
        }

        // If no device id, use the wifi MAC address.
        if (devID == null)
        {
            WifiManager wimgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wimgr != null)
            {
                try
                {
                    Log.v("OfficeSuite", "Wifi manager found.");
                    WifiInfo info = wimgr.getConnectionInfo();
                    if (info != null)
                    {
                        devID = info.getMacAddress();
                        Log.v("OfficeSuite", "Mac address is |" + devID + "|");
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        Log.v("OfficeSuite", "Device id is |" + devID + "|");

        return new Pair<String, Boolean>(devID, isPhone);
    }
    
    /**
     * Never returns an empty id: digits of the looked-up id, else the stored preference, else a
     * random id.
     */
    public static Pair<String, Boolean> getFilteredDeviceId(Context context)
    {
    	String id = null;
    	boolean isPhone = false;
    	Pair<String, Boolean> phoneIdPair = lookupDeviceId(context);
    	if (phoneIdPair != null)
    	{
    		id = phoneIdPair.first;
    		isPhone = phoneIdPair.second;
    	}
    	// A MAC address is cut down to its digits too, e.g. "0a:1b:2c:3d:4e:5f" becomes "012345".
    	if (id != null)
    	{
    		// remove all non-digits
    		id = digitsOnly(id);
    	}
        if (id == null || id.length() == 0)
        {
        	// id not found or filtered out.
        	// try loading from the stored preferences.
        	id = loadStoredDeviceId(context);
        }
        if (id == null || id.length() == 0) {
        	// last resort
        	id = generateRandomId();
        }
        return new Pair<String, Boolean>(id, isPhone);
    }
    
    private String getCachedId(Context context)
    {
    	return identity;
    }

    /**
     * Yields "" when nothing is stored, which callers treat the same as null.
     */
    private static String loadStoredDeviceId(Context context)
    {
    	SharedPreferences prefs = context.getSharedPreferences("com.fenlerel.office.rs", Context.MODE_PRIVATE);
    	return prefs.getString("deviceId", "");
    }
    
	private final File getDataFile()
    {
        // External copy of the identity database.
        return new File(Environment.getExternalStorageDirectory().getPath()
                    + "/Android/data/." + context.getPackageName() +  "/.nomedia");
    }
	
	/**
	 * Eight decimal digits seeded from the clock; two calls in the same millisecond give the same
	 * id.
	 */
	private static String generateRandomId()
	{
		StringBuilder sb = new StringBuilder();
		Random r = new Random(System.currentTimeMillis());
		for (int i = 0; i < 8; ++i) {
			sb.append(r.nextInt(10));
		}
		
		return sb.toString();
	}
	
	/**
	 * Maps a signed byte to 0..255, e.g. (byte)0xF0 becomes 240.
	 */
	protected short toUnsigned(byte b)
	{
		return (short)(((short)b) & 0xff);
	}
	
	/**
	 * Loads the identity database from storage.
	 */
	@Override
	synchronized void loadFromStorage()
	{
	    // null marks "nothing loaded"; saveToStorage refuses to write in that state, so a failed
	    // load never overwrites stored data.
	    entries = null;

	    // First, look in internal memory
        try
        {
            FileInputStream fis = context.openFileInput(".mssnDatabase");
            readDatabase(fis);
        }
        catch (FileNotFoundException e)
        { }

        // If not found, look in external memory...
        if (entries == null) {
        	File file = getDataFile();
            if (file.exists())
            {
                try
                {
                    FileInputStream fis = new FileInputStream(file);
                    readDatabase(fis);
                }
                catch (FileNotFoundException e)
                { }
            }
        }
	}

	/**
	 * Format: int count, then per entry seven bytes and an int code, then an optional UTF
	 * identity. Any read error leaves entries null. Closes fis.
	 */
	void readDatabase(FileInputStream fis)
	{
		entries = null;
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream(fis);
			int num = dis.readInt();
			entries = new Vector<Entry>(num, 3);
			for (int i = 0; i < num; i++)
			{
				Entry e = new Entry();
				e.type = toUnsigned(dis.readByte());
				e.subtype = toUnsigned(dis.readByte());
				e.flags = toUnsigned(dis.readByte());
				e.serial.bytes[0] = toUnsigned(dis.readByte());
				e.serial.bytes[1] = toUnsigned(dis.readByte());
				e.serial.bytes[2] = toUnsigned(dis.readByte());
				e.serial.bytes[3] = toUnsigned(dis.readByte());
				e.code = dis.readInt();
				entries.addElement(e);
			}
			// The identity trailer is optional; if it is absent or unreadable, the entries read so
			// far are kept.
			try {
			    identity = dis.readUTF();
			    if (identity != null)
			    {
			        // The marker means the id came from the phone, so the current phone id is
			        // looked up again rather than stored.
			        if (identity.equals("IMEI"))
			        {
			        	// this is a phone. find IMEI.
		                Pair<String, Boolean> idPair = getFilteredDeviceId(context);
		                identity = idPair.first;
		                fromPhone = idPair.second;
			        }
			        else {
			        	String id = getDeviceId(context);
			        	// A stored literal that equals the current phone id is treated as coming
			        	// from the phone.
			        	if (id != null && identity.equals(id))
			        	{
			        		// this is a phone
			        		fromPhone = true;
			        	}
			        }
			    }
			}
			catch (Exception e) { }
		}
		catch (FileNotFoundException e)
		{
			entries = null;
		}
		catch (IOException e)
		{
			entries = null;
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (IOException e)
				{
					// eat exception
				}
			}
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					// eat exception
				}
			}
		}
	}

	/**
	 * Saves the identity data into the given file stream.
	 */
	synchronized void writeDatabase(FileOutputStream fos)
	{
		DataOutputStream dos = null;
		try
		{
			dos = new DataOutputStream(fos);
			// Null slots are skipped, so they are counted first to keep the written count equal to
			// the records that follow.
			int num = 0;
			for (int i = 0; i < entries.size(); i++)
			{
				if (entries.elementAt(i) == null)
					continue;
				num++;
			}
			dos.writeInt(num);
			for (int i = 0; i < entries.size(); i++)
			{
				if (entries.elementAt(i) == null)
					continue;
				Entry e = entries.elementAt(i);
				dos.writeByte(e.type & 0xff);
				dos.writeByte(e.subtype & 0xff);
				dos.writeByte(e.flags & 0xff);
				dos.writeByte(e.serial.bytes[0] & 0xff);
				dos.writeByte(e.serial.bytes[1] & 0xff);
				dos.writeByte(e.serial.bytes[2] & 0xff);
				dos.writeByte(e.serial.bytes[3] & 0xff);
				dos.writeInt(e.code);
			}
			if (identity != null)
			{
				// Phone ids are stored only as the "IMEI" marker; readDatabase looks them up again
				// on load.
				dos.writeUTF(fromPhone ? "IMEI" : identity);
			}
			
			dos.close();
			dos = null;
			fos.close();
		}
		catch (IOException exc)
		{
			if (dos != null)
			{
				try
				{
					dos.close();
				}
				catch (IOException e)
				{
					// eat exception
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					// eat exception
				}
			}
			// delete database only if it's not completely written
			context.deleteFile(".mssnDatabase");
		}
	}

    /**
     * Initializes the checksum, if not
     * already done, using the device ID.
     */
    @Override
    boolean matchesCode(int code)
    {
        ensureInitialized();
        // May throw IdentityException through ensureInitialized.
        return code == cachedChecksum;
    }

    /**
     * Saves the identity database to persistent storage.
     */
    @Override
	synchronized void saveToStorage()
	{
	    // If loading from storage failed, don't overwrite what might have been
	    // there.
	    if (entries == null)
	        return;

        // The external copy is written first, then the internal one; each failure is ignored on
        // its own.
        File dbPath = getDataFile();
        dbPath.getParentFile().mkdirs();
        dbPath.delete();
        try
        {
            FileOutputStream fos = new FileOutputStream(dbPath);
            writeDatabase(fos);
        }
        catch (Throwable e)
        { }

		// save identity in internal memory as well...
		try
		{
		    FileOutputStream fos = context.openFileOutput(".mssnDatabase", Context.MODE_PRIVATE);
		    writeDatabase(fos);
		}
		catch (Throwable e)
		{ }
	}

    public String getDeviceIdentifier(Context context)
    {
    	// The context argument is unused here; the first computed id is cached and persisted
    	// through setIdentity.
    	String id = getCachedId(context);
        if (id == null || id.length() == 0)
        {
            final Pair<String, Boolean> idPair = getFilteredDeviceId(context);
            id = idPair.first;
            // cache the identity
            setIdentity(id, idPair.second);
            Log.v("OfficeSuite", "Filtered device Id is |" + id + "|");
        }
        return id;
    }

    public boolean hasIdentity()
    {
    	return this.identity != null;
    }

	@Override
	public String getIdentifier()
	{
		return getDeviceIdentifier(context);
	}

	/**
	 * Computes the checksum of the device identity, if not already done.
	 * @throws IdentityException if neither the IMEI nor the MAC address can be acquired.
	 */
    void ensureInitialized()
    {
    	// The checksum is computed once per instance and then reused.
    	if (cachedChecksum < 0)
    	{
			String identity = getDeviceIdentifier(context);
	        // If no IMEI and no MAC, throw a special exception.
	        if (identity.length() > 0)
	        	cachedChecksum = SerialCodec.checksum(identity);
	        else
	        	throw new IdentityException("Cannot access phone IMEI or MAC address. Please start your Wi-Fi."); 
    	}
    }

	/**
	 * Removes both stored copies; the identity and entries held in memory are kept.
	 */
	public void clearStorage() {
		try
		{
			getDataFile().delete();
			context.deleteFile(".mssnDatabase");
		}
		catch (Throwable e)
		{ }
	}
}
