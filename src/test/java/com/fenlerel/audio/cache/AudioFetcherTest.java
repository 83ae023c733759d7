package com.fenlerel.audio.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fenlerel.f.dictionary.StorageException;
import com.fenlerel.f.storage.FileRepository;
import com.fenlerel.msdict.viewer.config.DictionaryManager2;
import com.fenlerel.servers.AudioServer;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** E7: the pronunciation index and a word's WAV fetched from the audio server into the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app class needed
public class AudioFetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    HttpServer server;
    DictionaryManager2 engine;
    String uri;
    final List<Throwable> errors = new ArrayList<Throwable>();
    byte[] wav;

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder("wavs");
        // 0.1 s at 16000 samples of 2 bytes each is 3200 bytes.
        wav = new byte[44 + 3200]; // header + 0.1 s of 16 kHz mono PCM16
        // Only the RIFF tag is set and the rest stays zero. The test compares the cached bytes
        // with these exactly.
        System.arraycopy("RIFF".getBytes("US-ASCII"), 0, wav, 0, 4);
        // more than one batch (256) of AWL entries, as BinarySearchIndex reads them
        for (int i = 0; i < 300; ++i)
            Files.write(new File(folder, String.format("w%03d.wav", i)).toPath(), wav);
        // pear has a file and kiwi has none.
        Files.write(new File(folder, "pear.wav").toPath(), wav);
        // Port 0 lets the system pick a free port, which the URI then reads back.
        server = Servers.serve(new AudioServer(folder), 0);
        uri = "http://localhost:" + server.getAddress().getPort() + "/playN?dict=sample";
        engine = new DictionaryManager2(RuntimeEnvironment.getApplication(), null, new DictionaryManager2.ErrorListener() {
            @Override
            public void onError(Throwable e) {
                errors.add(e);
            }
        });
        engine.setCacheDir(tmp.newFolder("cache").getPath());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Starts the repository over for the next test's temporary folders.
        FileRepository.reset();
    }

    static void await(Callable<Boolean> done) throws Exception {
        // At most 200 polls of 50 ms, about 10 s. A timeout does not fail here; the assertions
        // that follow do.
        for (int i = 0; i < 200 && !done.call(); ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle(); // runs what the engine posts to the UI thread
        }
    }

    @Test
    public void fetchesIndexAndWavIntoTheCache() throws Exception {
        final AudioFetcher fetcher = new AudioFetcher();
        fetcher.load(engine, uri);
        await(() -> fetcher.index != null);
        // lookup answers 3 for a word with a file and 1 for a word without.
        assertEquals(3, fetcher.lookup("pear"));
        assertEquals(1, fetcher.lookup("kiwi"));
        assertEquals(3, fetcher.lookup("w299")); // the index's last word

        AudioLoader loader = AudioLoader.ofWord(engine, uri);
        loader.setRecorder(engine.getRecorder());
        loader.load(engine, "pear");
        // loading is static and stays true until this load ends.
        await(() -> !AudioLoader.loading);
        File cached = new File(FileRepository.getInstance(engine).getWavPath(uri) + "pear.wav");
        assertArrayEquals(wav, Files.readAllBytes(cached.toPath()));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void reportsNoAudioForAWordTheServerLacks() throws Exception {
        AudioLoader loader = AudioLoader.ofWord(engine, uri);
        loader.setRecorder(engine.getRecorder());
        loader.load(engine, "kiwi");
        await(() -> !errors.isEmpty());
        assertEquals(1, errors.size());
        // The missing word is reported once, as code 8, and nothing is written to the cache.
        assertEquals(8, ((StorageException) errors.get(0)).getCode());
        assertFalse(new File(FileRepository.getInstance(engine).getWavPath(uri) + "kiwi.wav").exists());
    }
}
