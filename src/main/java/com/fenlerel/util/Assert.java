package com.fenlerel.util;

/**
 * Assertions and debug output.
 */
public final class Assert {

    /**
     * false disables asserts
     */
    public static boolean enabled = true;
    /**
     * Private and never set, so log prints whenever enabled is true.
     */
    private static boolean verbose = true;

    /**
     * This method has no effect whatsoever. It just loads this class and
     * enforces instantiation and initialization of static fields.
     */
    public static void touch() {
        boolean assertAndTraceTouch;
        assertAndTraceTouch = enabled;
    }

    /**
     * Has no effect; the message is not printed.
     */
    public static void trace(String message) {
        boolean dummy;
        dummy = enabled;
    }

    public static void log(String name, String m) {
        if (enabled && verbose)
            System.out.println(name + m);
    }

    /**
     * Enables or disables asserts.
     */
    public static final void setEnabled(boolean assertAndTraceEnabled) {
        enabled = assertAndTraceEnabled;
        Assert.touch();
    }

    /**
     * If asserts are enabled and the state is false, throws AssertionError.
     */
    public static final void assertTrue(boolean state) {
        // The caller evaluates the condition even when asserts are disabled, so side effects in
        // the argument always run.
        if (enabled == false)
            return;
        if (state == false) {
            // trace prints nothing, so a failure gives an AssertionError with no message.
            Assert.trace("Assertion failed!");
            throw new AssertionError();
        }
    }
}
