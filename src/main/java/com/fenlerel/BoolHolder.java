package com.fenlerel;

/** A mutable boolean, used as an out-parameter (the boolean twin of {@link AppConstants}). */
public class BoolHolder {
    public boolean value;

    public BoolHolder(boolean value) {
        this.value = value;
    }
}
