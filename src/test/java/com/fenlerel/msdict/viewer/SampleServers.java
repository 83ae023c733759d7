package com.fenlerel.msdict.viewer;

import com.fenlerel.servers.DictionaryServer;
import com.fenlerel.servers.Servers;

import java.io.File;
import java.net.BindException;

/** Starts the dictionary server stand-in with the sample dictionary on the catalogue's port (res/xml/dictionary.xml), once per JVM. */
public final class SampleServers {
    public static final int DICTIONARY_PORT = 18461;

    private SampleServers() {
    }

    public static void start() throws Exception {
        try {
            Servers.serve(new DictionaryServer(new File(SampleServers.class.getResource("/sample.dict").toURI())), DICTIONARY_PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class in this JVM
        }
    }
}
