// Stand-in for the vendor's pronunciation server: `strcmp`, `audiolist` and `play` of LegacyUrlBuilder
// (audio-server-uri `http://localhost:18462/playN?...`), serving a folder of WAV files named by word (`<word>.wav`).
// Start: AudioServer FOLDER [PORT] (default port 18462).
package com.fenlerel.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioServer implements HttpHandler {
    private final File folder;

    public AudioServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        Servers.serve(new AudioServer(new File(args[0])), Servers.port(args, 1, 18462));
    }

    /** Binary collation tables as TrieDictionary reads them after the SORTRSCS magic: one section, weights = byte values. */
    static byte[] collation() {
        ByteBuffer out = ByteBuffer.allocate(14 + 2 * 255);
        out.putShort((short) 1).putShort((short) 1).putShort((short) 0).putShort((short) 8); // levels, sections, flags, section table
        out.putShort((short) 12).putShort((short) 14).putShort((short) 0);                 // entry table, weight table; no entries
        for (int c = 0; c < 255; ++c)
            out.putShort((short) c);
        return out.array();
    }

    /** AWL.dat: u16 1, u16 0, u32 count, u32 offsets[count + 1], then per word u16 type + UTF-8 bytes (little-endian, sorted by byte value). */
    static byte[] audioList(List<String> words) throws IOException {
        List<byte[]> keys = new ArrayList<byte[]>();
        for (String w : words)
            keys.add(w.getBytes("UTF-8"));
        Collections.sort(keys, (a, b) -> {
            for (int i = 0; i < a.length && i < b.length; ++i)
                if (a[i] != b[i])
                    return (a[i] & 0xFF) - (b[i] & 0xFF);
            return a.length - b.length;
        });
        ByteBuffer head = ByteBuffer.allocate(8 + 4 * (keys.size() + 1)).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        head.putShort((short) 1).putShort((short) 0).putInt(keys.size());
        for (byte[] k : keys) {
            head.putInt(head.capacity() + records.size());
            records.write(new byte[] {2, 0});
            records.write(k);
        }
        head.putInt(head.capacity() + records.size());
        return ByteBuffer.allocate(head.capacity() + records.size()).put(head.array()).put(records.toByteArray()).array();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        List<String> words = new ArrayList<String>();
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; ++i)
            if (files[i].getName().endsWith(".wav"))
                words.add(files[i].getName().substring(0, files[i].getName().length() - 4));
        String type = "text/plain";
        byte[] body;
        if (path.contains("strcmp")) {
            type = "aplication/x-msdict-strcmpdata";
            body = collation();
        } else if (path.contains("audiolist")) {
            type = words.isEmpty() ? "aplication/x-msdict-emptylist" : "aplication/x-msdict-audiolist";
            body = audioList(words);
        } else {
            String word = query == null || !query.contains("wordId=") ? "" : query.substring(query.indexOf("wordId=") + 7);
            word = URLDecoder.decode(word.replaceAll("&.*", ""), "UTF-8");
            File wav = new File(folder, word + ".wav");
            if (words.contains(word)) {
                type = "audio/x-wav";
                body = Files.readAllBytes(wav.toPath());
            } else {
                body = ("No audio for '" + word + "'").getBytes("UTF-8");
            }
        }
        Servers.reply(exchange, 200, type, body);
    }
}
