package com.fenlerel.msdict.activation;

public interface ActivationListener
{
    /**
     * Receives the verifier's result code; onError is used instead when no code could be read.
     */
    void onResult(int resultCode);
    void onError(Throwable t);
}
