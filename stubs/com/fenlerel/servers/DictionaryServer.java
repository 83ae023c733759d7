// Stand-in for the vendor's dictionary server: the block protocol of RecordHttpLoader (`<url>&header`,
// `<url>&record=N`) and the whole-file download of Downloader (Range, Content-Length, Last-Modified, Content-Range),
// both served from one dictionary file on this machine. Start: DictionaryServer FILE [PORT] (default port 18461).
package com.fenlerel.servers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DictionaryServer implements HttpHandler {
    private final File file;

    public DictionaryServer(File file) {
        this.file = file;
    }

    public static void main(String[] args) throws IOException {
        Servers.serve(new DictionaryServer(new File(args[0])), Servers.port(args, 1, 18461));
    }

    /** Start offsets of the records of the container (the table that follows the 72-byte file header), then the file length. */
    static int[] recordOffsets(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        int count = in.getShort(76) & 0xFFFF;
        int[] offsets = new int[count + 1];
        for (int i = 0; i < count; ++i)
            offsets[i] = in.getInt(78 + 8 * i);
        offsets[count] = data.length;
        return offsets;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String query = exchange.getRequestURI().getRawQuery();
        Headers headers = exchange.getResponseHeaders();
        int status = 200;
        byte[] body = new byte[0];
        if (query != null && query.endsWith("&header")) {
            headers.set("Content-Type", "aplication/x-msdict-header");
            headers.set("X-MSDict-Record-Count", String.valueOf(recordOffsets(data).length - 1));
            headers.set("X-MSDict-Total-Length", String.valueOf(data.length));
        } else if (query != null && query.contains("&record=")) {
            int rid = Integer.parseInt(query.substring(query.indexOf("&record=") + 8));
            int[] offsets = recordOffsets(data);
            headers.set("Content-Type", "aplication/x-msdict-record");
            headers.set("X-MSDict-Timestamp", String.valueOf(file.lastModified()));
            body = Arrays.copyOfRange(data, offsets[rid], offsets[rid + 1]);
        } else {
            SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            headers.set("Last-Modified", httpDate.format(new Date(file.lastModified())));
            headers.set("Content-Type", "application/octet-stream");
            String range = exchange.getRequestHeaders().getFirst("Range"); // "bytes=N-"
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
            if (range != null) {
                status = 206;
                headers.set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            body = Arrays.copyOfRange(data, from, data.length);
        }
        Servers.reply(exchange, status, null, body);
    }
}
