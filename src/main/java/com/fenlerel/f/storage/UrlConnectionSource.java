/*
 * A Connection backed by java.net.URLConnection. connect must run first, because the other methods
 * use the connection it creates.
 */
package com.fenlerel.f.storage;

import com.fenlerel.f.dictionary.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlConnectionSource implements Connection {
    URLConnection connection;

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public void connect(String url) throws IOException {
        connection = new URL(url).openConnection();
        // Gives up connecting after 3000 ms with an IOException.
        connection.setConnectTimeout(3000);
        connection.connect();
    }

    @Override
    public InputStream openStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public void disconnect() throws IOException {
        // Closes the connection's input stream rather than calling a separate disconnect.
        connection.getInputStream().close();
    }
}
