/*
 * Abstracts a network fetch: connect to a URL, then read its stream and content type.
 */
package com.fenlerel.f.dictionary;

import java.io.IOException;
import java.io.InputStream;

public interface Connection {
    String getContentType();
    void connect(String url) throws IOException;
    InputStream openStream() throws IOException;
    void disconnect() throws IOException;
}
