package com.fenlerel.flags;

/**
 * Flag values double (1, 2, 4, 8), so they combine as bit masks.
 */
public class Flags {
    /** application id kept in the registration data (RegistrationManager) */
    public static final int APP_ID = 1;
    /** {@link #FLAG_1} is the first flag */
    public static short FLAG_1 = 1;
    /** {@link #FLAG_2} is the second flag */
    public static short FLAG_2 = (short) (FLAG_1 << 1);
    /** {@link #FLAG_4} is the third flag */
    public static short FLAG_4 = (short) (FLAG_2 << 1);
    /** {@link #FLAG_8} is the fourth flag */
    public static short FLAG_8 = (short) (FLAG_4 << 1);
}
