package com.fenlerel.msdict.index.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenlerel.AppConstants;
import com.fenlerel.msdict.index.BlockStore;
import com.fenlerel.msdict.index.Decoder;
import com.fenlerel.msdict.index.DictionaryException;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.index.IndexException;
import com.fenlerel.msdict.index.InflatingDecoder;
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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** E6: a dictionary streamed block by block from the dictionary server into the record cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app class needed
public class WirelessRecordSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File dict;
    String url;
    HttpServer server;
    FileRecordCache cache;
    WirelessRecordSource source;
    final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();

    @Before
    public void setUp() throws Exception {
        dict = tmp.newFile("sample");
        Files.copy(getClass().getResourceAsStream("/sample.dict"), dict.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = Servers.serve(new DictionaryServer(dict), 0);
        url = "http://localhost:" + server.getAddress().getPort() + "/pdb?file=sample";
        // The cache lives in the temporary folder, keyed by the URL.
        cache = new FileRecordCache(url, tmp.getRoot().getPath());
        source = new WirelessRecordSource(url, cache, new LoadCallback() {
            @Override
            public void onComplete(BlockStore s, Throwable exc) {
                // Each finished fetch puts "ok" or its exception on the queue.
                done.add(exc == null ? "ok" : exc);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Fetches one record and waits up to 10 s for its outcome, or returns null on timeout.
     */
    Object fetch(int rid) throws InterruptedException {
        source.prefetch(rid, null);
        return done.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void streamsTheDictionaryForTheReader() throws Exception {
        DictionaryReader reader = new DictionaryReader(new DictionaryReader.StreamProvider() {
            @Override
            public Decoder createDecoder() {
                return new InflatingDecoder();
            }
        });
        AppConstants idx = new AppConstants();
        String word = null;
        // Every IndexException must be followed by a successful fetch. The loop ends once all
        // blocks the lookup needs are cached.
        while (word == null) {
            try { // as the engine does: a block not yet here throws IndexException, it is fetched, the query runs again
                reader.open(source);
                assertTrue(reader.matchBytes("cherry".getBytes("UTF-8"), true, idx));
                word = reader.readWord((int) idx.value);
            } catch (IndexException e) {
                assertEquals("ok", done.poll(10, TimeUnit.SECONDS));
            }
        }
        assertEquals("cherry", word);
        // A new cache over the same folder counts as many records as the file has entries, so all
        // of them were stored on disk.
        assertEquals(new RecordFile(dict).entries.size(), new FileRecordCache(url, tmp.getRoot().getPath()).getRecordCount());
    }

    @Test
    public void changedTimestampClearsTheCache() throws Exception {
        assertEquals("ok", fetch(0));
        // A minute later gives the file a new timestamp. The next fetch then fails, and the cache
        // drops its records and its timestamp.
        assertTrue(dict.setLastModified(dict.lastModified() + 60000));
        assertTrue(fetch(1) instanceof DictionaryException);
        assertFalse(source.isLoaded(0));
        assertNull(cache.getTimestamp());
    }
}
