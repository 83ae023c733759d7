/*
 * Holds one mutable long value, with a shared default instance named EMPTY.
 */
package com.fenlerel;

public class AppConstants {
    public long value;

    public static AppConstants EMPTY = new AppConstants();
    public AppConstants() {
    }

    public AppConstants(long value) {
        this.value = value;
    }
}
