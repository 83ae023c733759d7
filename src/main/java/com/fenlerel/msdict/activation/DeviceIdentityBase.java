package com.fenlerel.msdict.activation;

import java.util.Vector;

/**
 * Base of the device identity database: the activation entries stored for this device
 * and the storage they are loaded from and saved to.
 */
public abstract class DeviceIdentityBase
{
    static class Entry
    {
        short type;
        short subtype;
        short flags;
        SerialCodec.SerialBytes serial = new SerialCodec.SerialBytes();
        int code;
    }

    Vector<Entry> entries;

    public DeviceIdentityBase()
    {
    }

    abstract void loadFromStorage();

    abstract void saveToStorage();

    abstract boolean matchesCode(int code);

    public abstract String getIdentifier();
}
