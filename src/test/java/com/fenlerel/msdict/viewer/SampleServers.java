package com.fenlerel.msdict.viewer;

import com.fenlerel.servers.AudioServer;
import com.fenlerel.servers.CheckoutServer;
import com.fenlerel.servers.DictionaryServer;
import com.fenlerel.servers.LicenceServer;
import com.fenlerel.servers.Servers;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;

/** Starts the dictionary and audio server stand-ins with the sample dictionary on the catalogue's ports (res/xml/dictionary.xml), once per JVM. */
public final class SampleServers {
    public static final int DICTIONARY_PORT = 18461;
    public static final int AUDIO_PORT = 18462;

    private SampleServers() {
    }

    /**
     * Each server has its own try, so an already bound dictionary port still lets the audio server
     * start. Calling this twice in one JVM is harmless.
     */
    public static void start() throws Exception {
        try {
            Servers.serve(new DictionaryServer(new File(SampleServers.class.getResource("/sample.dict").toURI())), DICTIONARY_PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class in this JVM
        }
        try {
            File wavs = Files.createTempDirectory("wavs").toFile();
            // Only the first four bytes are set; the other 360 stay zero.
            byte[] wav = new byte[44 + 320]; // header + silence
            System.arraycopy("RIFF".getBytes("US-ASCII"), 0, wav, 0, 4);
            Files.write(new File(wavs, "apple.wav").toPath(), wav);
            Servers.serve(new AudioServer(wavs), AUDIO_PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class in this JVM
        }
    }

    /** Also the licence server (18463, always refuses) and the card checkout page (18464, never completes a payment). */
    public static void startMoney() throws Exception {
        // Runs start() first, which tolerates its servers already being up.
        start();
        try {
            Servers.serve(new LicenceServer(), 18463);
            Servers.serve(new CheckoutServer(), 18464);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class in this JVM
        }
    }
}
