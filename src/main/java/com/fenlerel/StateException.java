/*
 * Unchecked exception that carries only a message, passed to RuntimeException.
 */
package com.fenlerel;

public class StateException extends RuntimeException {
    public StateException(String message) {
        super(message);
    }
}
