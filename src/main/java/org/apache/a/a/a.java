/*
 * Reads an input stream to its end and returns every byte as one array, copying through a
 * 4096-byte buffer.
 */
package org.apache.a.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class a
{
    public static byte[] a(InputStream i) throws IOException
    {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int readed = 0;
        // Stops once read returns -1; the caller owns the stream, which stays open.
        while (readed != -1)
        {
            readed = i.read(buf);
            if (readed > 0)
                res.write(buf, 0, readed);
        }
        return res.toByteArray();
    }

}
