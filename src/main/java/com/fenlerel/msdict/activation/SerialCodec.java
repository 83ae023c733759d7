package com.fenlerel.msdict.activation;

import com.fenlerel.AppConstants;

public class SerialCodec
{
    public static short FLAG_1 = 0x01;
    public static short FLAG_2 = 0x02;
    public static short FLAG_4 = 0x04;
    public static short FLAG_8 = 0x08;
    
    /**
     * Four lanes kept in 0..255 by masking after each step; each step reads lanes already updated,
     * so the step order is part of the result.
     */
    static class Mixer
    {
        public int v0;
        public int v1;
        public int v2;
        public int v3;

        public Mixer(short v0, short v1, short v2, short v3)
        {
            this.v0 = v0;
            this.v1 = v1;
            this.v2 = v2;
            this.v3 = v3;
        }

        public void mix()
        {
            this.v3 ^= this.v2 >> 2;
            this.v3 += this.v2;
            this.v3 += this.v0;
            this.v3 += this.v1;
            this.v3 &= 0xff;

            this.v2 ^= this.v1 >> 4;
            this.v2 += this.v1;
            this.v2 += this.v3;
            this.v2 += this.v0;
            this.v2 &= 0xff;

            this.v1 ^= this.v0 << 3;
            this.v1 += this.v0;
            this.v1 += this.v3;
            this.v1 += this.v2;
            this.v1 &= 0xff;

            this.v0 ^= this.v2 >> 1;
            this.v0 += this.v2;
            this.v0 += this.v3;
            this.v0 += this.v1;
            this.v0 &= 0xff;

            this.v3 ^= this.v2 >> 3;
            this.v3 += this.v2;
            this.v3 += this.v0;
            this.v3 += this.v1;
            this.v3 &= 0xff;

            this.v2 ^= this.v1 >> 2;
            this.v2 += this.v1;
            this.v2 += this.v3;
            this.v2 += this.v0;
            this.v2 &= 0xff;

            this.v1 ^= this.v0 << 4;
            this.v1 += this.v0;
            this.v1 += this.v3;
            this.v1 += this.v2;
            this.v1 &= 0xff;

            this.v0 ^= this.v2 >> 1;
            this.v0 += this.v2;
            this.v0 += this.v3;
            this.v0 += this.v1;
            this.v0 &= 0xff;

            this.v3 ^= this.v2 >> 2;
            this.v3 += this.v2;
            this.v3 += this.v0;
            this.v3 += this.v1;
            this.v3 &= 0xff;

            this.v2 ^= this.v1 >> 3;
            this.v2 += this.v1;
            this.v2 += this.v3;
            this.v2 += this.v0;
            this.v2 &= 0xff;

            this.v1 ^= this.v0 << 2;
            this.v1 += this.v0;
            this.v1 += this.v3;
            this.v1 += this.v2;
            this.v1 &= 0xff;

            this.v0 ^= this.v2 >> 3;
            this.v0 += this.v2;
            this.v0 += this.v3;
            this.v0 += this.v1;
            this.v0 &= 0xff;
        }
    }

    public static class SerialBytes
    {
        short[] bytes = new short[4];
    }

    /**
     * Splits the mixed bits into n1 8 bits, n2 3, n3 4, n4 4 and n5 12 (0..4095); the top bit of
     * v1 is dropped. Always returns true.
     */
    public static boolean decodeSerial(SerialBytes serial, AppConstants n1, AppConstants n2, AppConstants n3, AppConstants n4, AppConstants n5)
    {
        short v0 = (short)serial.bytes[0];
        short v1 = (short)serial.bytes[1];
        short v2 = (short)serial.bytes[2];
        short v3 = (short)serial.bytes[3];

        // Mix the data
        Mixer m = new Mixer(v0, v1, v2, v3);
        m.mix();
        v0 = (short)m.v0;
        v1 = (short)m.v1;
        v2 = (short)m.v2;
        v3 = (short)m.v3;

        n1.value = v0;
        n2.value = v1 >> 4 & 0x07; // 3 bits above the low nibble
        n3.value = v1 & 0xf; // last 4 bits
        n4.value = v2 >> 4; // first 4 bits
        n5.value = (v2 & 0xf) << 8 | v3; // last 12 bits

        return true;
    }

    /**
     * Each byte must be 0..255. Digits are appended least significant first, with '-' as the sixth
     * character; value 1 gives "10000-00000".
     */
    public static String formatSerial(SerialBytes serial)
    {
        long value = 0;
        
        // first encode it as a big-endian number
        for (int i = 0; i < 4; ++i) {
            long b = serial.bytes[i];
            value = (value << 8) | b;
        }
        
        // 2^32-1 has ten digits, so ten digits plus the dash always hold the value.
        StringBuilder sb = new StringBuilder(11);
        for (int i = 10; i >= 0; --i)
        {
            if (i == 5) {
                sb.append('-');
            } else {
                long dig = value % 10L;
                value /= 10L;
                sb.append((char)('0' + dig));
            }
        }
        return sb.toString();
    }
    
    /**
     * One-at-a-time style hash of the string, reduced to 12 bits.
     */
    public static short checksum(String s)
    {
        if (s == null) return 0;
        
        long hash = 0;
        for (int i = 0; i < s.length(); ++i) {
            int c = s.charAt(i);
            
            hash += c & 0xffffffffL;
            hash += (hash << 10) & 0xffffffffL;
            hash &= 0xffffffffL;
            hash ^= (hash >> 6);
        }
        hash += (hash << 3) & 0xffffffffL;
        hash &= 0xffffffffL;
        hash ^= (hash >> 11);
        hash += (hash << 15) & 0xffffffffL;
        hash &= 0xffffffffL;
        
        return (short)(hash & 0xfffL);
    }
}
