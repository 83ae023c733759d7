/*
 * Keeps usage records keyed by a category and variant pair, each with an expiry timestamp and an
 * active flag, plus an optional device id, and serializes them with data streams. getRecord finds
 * a record or appends a new inactive one that expires trialDays after creation. checkAccess
 * answers from that record's active flag. Adding a record or setting the id marks the data dirty,
 * and only a completed save clears it, so callers check isDirty and then call save.
 */
package com.fenlerel.msdict.viewer.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Registration implementation class.
 */
class RegistrationData {

	static private final short[][] permissionTable = {
		{31, 3, 32, 0}, {31, 4, 32,  0},
		
		{9, 1, 11, 0}, {9, 1, 247,  0}, {9, 1, 35, 0}, {9, 2, 11, 0}, 
		{9, 3, 11, 0}, {9, 4, 11, 0}, 	{9, 5, 247, 0}, 
		{9, 6, 247, 0}, {25, 1, 12, 0}, {25, 2, 12, 0}, {25, 3, 12, 0}, 
		{16, 1, 247, 0}, {16, 2, 247, 0}, {9, 7, 11, 0},

		{24, 1, 35, 0}, {24, 1, 34, 0}, {16, 3, 34, 0}, {39, 2, 40, 0},
		{39, 3, 40, 0},

		{16, 3, 52, 0}, {16, 4, 52, 0}, {16, 5, 52, 0}, {16, 6, 52, 0},
		{24, 2, 52, 0},

		{16, 3, 244, 0}, {24, 1, 244, 0}, {56, 0, 244, 0},

		{9, 1, 244, 1}, {24, 1, 244, 1}, {56, 1, 244, 1},
		{9, 1, 244, 2}, {9, 5, 244, 2}, {9, 6, 244, 2}, {16, 1, 244, 2}, {16, 2, 244, 2},
		{56, 1, 244, 2},
		{16, 3, 244, 3}, {16, 4, 244, 3}, {16, 5, 244, 3}, {16, 6, 244, 3}, {24, 2, 244, 3},
		{56, 0, 244, 3},
		{16, 3, 244, 4}, {56, 0, 244, 4},
		{16, 6, 244, 5}, {56, 0, 244, 5},
		{16, 5, 244, 6}, {56, 0, 244, 6},
		{24, 2, 244, 7}, {56, 0, 244, 7},
		
		{16, 4, 243, 0}, {56, 0, 243, 0},
		{39, 2, 243, 1}, {39, 3, 243, 1}, {56, 0, 243, 1},
		{39, 2, 243, 2}, {56, 0, 243, 2},
		{24, 1, 243, 3}, {56, 1, 243, 3},
		{39, 3, 243, 4}, {56, 1, 243, 4},
		{9, 1, 243, 5}, {56, 1, 243, 5},
		{16, 1, 243, 6}, {56, 1, 243, 6},
		{9, 5, 243, 7}, {56, 1, 243, 7},
		
		{24, 4, 242, 0}, {56, 1, 242, 0},
		{9, 6, 242, 1}, {56, 1, 242, 1},
		{24, 6, 242, 2}, {56, 1, 242, 2},
		{16, 2, 242, 3}, {56, 1, 242, 3},
		{24, 3, 242, 4}, {56, 1, 242, 4},
		{39, 4, 242, 5}, {56, 1, 242, 5},
		{39, 1, 242, 6}, {56, 1, 242, 6},
		{16, 7, 242, 7}, {56, 2, 242, 7},
		
		{62, 1, 236, 0}, {39, 5, 236, 0},
		
		{66, 0, 231, 3}, {66, 2, 231, 3},
		{66, 1, 231, 4}, {66, 2, 231, 4}
	};
	
	/**
	 * One record per category and variant pair. The timestamp is in epoch milliseconds, and active
	 * starts false and is set only by load.
	 */
	static class UsageRecord {
	
		public UsageRecord(int a_category, int a_variant) {
			category = a_category;
			variant = a_variant;
		}
				
		int category;
		int variant;
		long timestamp = 0;
		boolean active = false;
	}

	/**
	 * Trial length in days used by getRecord; the constructor replaces the default 7.
	 */
	int trialDays = 7;
	String deviceId = null;
	int appId;
	
    /**
     * Set by getRecord when it appends a record and by setDeviceId; cleared only at the end of
     * save.
     */
    boolean dirty = false;
    
    public boolean isDirty()
    {
        return dirty;
    }
	
	/**
	 * Raw Vector holding UsageRecord elements; lookups scan it in insertion order.
	 */
	Vector records = new Vector();
	
	RegistrationData(int a_appId, int a_trialDays)
	{
	    appId = a_appId;
	    trialDays = a_trialDays;
	}
	
	/**
	 * Reads an app-specific usage history from the stream.
	 * 
	 * @param a_in
	 */
	public void load(InputStream a_in)
	{
		// Clearing first means the stream's contents replace the old records instead of merging
		// with them.
		records.removeAllElements();
		
		DataInputStream in;
		in = new DataInputStream(a_in);
		
		// A read error, including end of stream, is swallowed, so truncated data keeps the records
		// read so far and leaves deviceId unchanged.
		try
		{
			int format;
			int cnt;
			
			// Format 1 has no device id section; any greater value reads a presence flag and then
			// a UTF string, matching the version 2 that save writes.
			format = in.readInt();
			
			cnt = in.readInt();
			
			// A zero or negative count reads no records.
			for (; cnt > 0; cnt--)
			{
				UsageRecord rec;
				
				rec = new UsageRecord(in.readInt(), in.readInt());
				
				rec.active = in.readBoolean();
				rec.timestamp = in.readLong();
				
				records.addElement(rec);
			}
			
			if (format > 1)
			{
			    if (in.readBoolean())
			    {
			        deviceId = in.readUTF();
			    }
			}
		}
		catch (IOException e)
		{
			// do nothing
		}
	}

	/**
	 * Stores an app-specific usage history into the stream.
	 * 
	 * @param a_out
	 * @throws IOException
	 */
	void save(OutputStream a_out) throws IOException
	{
		DataOutputStream out;
		out = new DataOutputStream(a_out);

		int ver;

		// Layout: int version, int count, then per record int category, int variant, boolean
		// active, long timestamp, then a boolean flag followed by the UTF id when one is present.
		ver = 2;
		out.writeInt(ver);
		out.writeInt(records.size());

		for (int i = 0; i < records.size(); i++)
		{
			UsageRecord rec;
			rec = (UsageRecord) records.elementAt(i);
			out.writeInt(rec.category);
			out.writeInt(rec.variant);

			out.writeBoolean(rec.active);
			out.writeLong(rec.timestamp);
		}
		
		if (deviceId != null)
		{
		    out.writeBoolean(true);
		    out.writeUTF(deviceId);
		}
		else
		{
		    out.writeBoolean(false);
		}
		
		// Reached only after every write succeeded; if a write throws, dirty stays true.
		dirty = false;
	}
	
	void setDeviceId(String id)
	{
	    // The id can be set only once; a second call throws RuntimeException.
	    if (deviceId != null)
	    {
	        throw new RuntimeException("_deviceId MUST be null");
	    }
	    
	    deviceId = id;

	    dirty = true;
	}
	
	public boolean checkAccess(int category, int variant)
	{
	    // Category 0 is always allowed and creates no record.
	    if (category == 0)
	    {
	        return true;
	    }
	    
		UsageRecord rec;

		// An unknown pair gets a new inactive record, so its first check returns false and marks
		// the data dirty.
		rec = getRecord(category, variant);

		return rec.active;
	}

	UsageRecord getRecord(int category, int variant)
	{
		for (int i = 0; i < records.size(); i++)
		{
			UsageRecord rec;
			rec = (UsageRecord) records.elementAt(i);
			if (rec.category == category && rec.variant == variant)
			{
				return rec;
			}
		}

		UsageRecord rec;

		rec = new UsageRecord(category, variant);
		rec.timestamp = new Date().getTime();
		// The long literal keeps the multiplication from overflowing int; with trialDays 7 this
		// adds 7 × 86400000 = 604800000 ms.
		rec.timestamp += trialDays * 86400000L;

		records.addElement(rec);
        dirty = true;
		return rec;
	}
	
	String getDeviceId()
	{
	    return deviceId;
	}
}
