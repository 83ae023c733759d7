/*
 * A lazily created shared factory that hands out a new URL-backed Connection on each call; reset
 * discards the shared instance.
 */
package com.fenlerel.f.storage;

import com.fenlerel.f.dictionary.Connection;
import com.fenlerel.f.dictionary.ConnectionFactory;

public class UrlConnectionFactory implements ConnectionFactory {
    private static UrlConnectionFactory instance;

    private UrlConnectionFactory() {
    }

    public static UrlConnectionFactory getInstance() {
        if (instance == null)
            instance = new UrlConnectionFactory();
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    @Override
    public Connection openConnection() {
        // Each call returns a separate, unconnected source, and connect must be called before it
        // is used.
        return new UrlConnectionSource();
    }
}
