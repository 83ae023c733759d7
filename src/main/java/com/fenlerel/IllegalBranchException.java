package com.fenlerel;

/**
 * Thrown at start when the build branch does not match the package it is installed as.
 */
public class IllegalBranchException extends RuntimeException {

    public IllegalBranchException(String message) {
        super(message);
    }
}
