package com.fenlerel.msdict.viewer.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenlerel.servers.DictionaryServer;
import com.fenlerel.servers.Servers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** E6: a whole dictionary file downloaded from the dictionary server, stopped part-way and resumed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app class needed
public class DownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // larger than one read buffer of Downloader, so that a stop leaves a part behind
    final byte[] content = new byte[1 << 20];
    /**
     * Callbacks arrive on the downloader's thread; the queue hands them to the test thread.
     */
    final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    long stoppedAt = -1;
    File source;
    File target;
    HttpServer server;
    Downloader downloader;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(content);
        source = tmp.newFile("sample");
        Files.write(source.toPath(), content);
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = Servers.serve(new DictionaryServer(source), 0);
        target = new File(tmp.getRoot(), "cache/sample.part");
        downloader = new Downloader(new Downloader.DownloadListener() {
            @Override
            public void onProgress(File target, long totalLength, long downloadedLength) {
                // Stops once, at the first progress with bytes written. stoppedAt keeps later
                // callbacks from stopping again.
                if (stoppedAt < 0 && downloadedLength > 0) {
                    stoppedAt = downloadedLength;
                    downloader.stopAll();
                    events.add("stopped");
                }
            }

            @Override
            public void onFinished(File target) {
                events.add("finished");
            }

            @Override
            public void onError(File target, Throwable e) {
                events.add(e);
            }

            @Override
            public void onCleared() {
                // resume() treats "busy" as a reason to retry.
                events.add("busy");
            }
        });
        downloader.startDownload(new URL("http://localhost:" + server.getAddress().getPort() + "/dicts/sample"), target);
        assertEquals("stopped", events.poll(10, TimeUnit.SECONDS));
        assertTrue(stoppedAt < content.length);
        // The part on disk holds exactly the bytes that were reported before the stop.
        assertEquals(stoppedAt, target.length());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    Object resume() throws Exception {
        Object result;
        do { // the stopped task lets go of its thread right after the stop
            Thread.sleep(50);
            assertTrue(downloader.resumeDownload(target));
            result = events.poll(10, TimeUnit.SECONDS);
        } while ("busy".equals(result));
        return result;
    }

    @Test
    public void resumesAfterStopAndFinishesTheWholeFile() throws Exception {
        content[0] ^= 1; // mark the part kept on disk: a resume appends to it
        // Both the part's first byte and the expected content are flipped. If resume downloaded
        // from zero again, the file would hold the server's byte and the comparison would fail.
        try (RandomAccessFile part = new RandomAccessFile(target, "rw")) {
            part.write(content[0]);
        }
        assertEquals("finished", resume());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void fileChangedOnTheServerRestartsTheDownload() throws Exception {
        // Moving the server file's time a minute ahead makes the first resume fail with an
        // IOException and delete the part. The second resume starts over and finishes.
        assertTrue(source.setLastModified(source.lastModified() + 60000));
        assertTrue(resume() instanceof IOException);
        assertFalse(target.exists());
        assertEquals("finished", resume());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }
}
