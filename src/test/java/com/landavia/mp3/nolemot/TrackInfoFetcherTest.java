/*
 * Tests TrackInfoFetcher.fetchNow against a local HTTP server and a closed port, turning what its
 * callback receives into one string. fetch() logs each onError code and then the onTrackInfo
 * result, and it returns right after fetchNow. The assertions therefore only hold if the callbacks
 * have run before fetchNow returns.
 */
package com.landavia.mp3.nolemot;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoFetcherTest {
    /** /f: a 5-byte file, /s: a stream (chunked), /e: 404, /r: redirect to /f. Returns its base URL. */
    static String serve() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            x.getResponseHeaders().add(p.equals("/r") ? "Location" : "Content-Type", p.equals("/r") ? "/f" : "audio/mpeg");
            // A length of 5 sends a fixed-size body, 0 sends a chunked body with no declared
            // length, and -1 sends no body. So /s looks like an open-ended stream, while /e and /r
            // carry nothing.
            x.sendResponseHeaders(p.equals("/e") ? 404 : p.equals("/r") ? 302 : 200, p.equals("/f") ? 5 : p.equals("/s") ? 0 : -1);
            if (p.equals("/f")) x.getResponseBody().write(new byte[5]);
            x.close();
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    /** A URL nothing listens on. */
    static String dead() throws IOException {
        // Binding port 0 picks a free port, and closing it at once leaves that port with nothing
        // listening.
        ServerSocket s = new ServerSocket(0);
        s.close();
        return "http://127.0.0.1:" + s.getLocalPort() + "/f";
    }

    static String fetch(String url) {
        StringBuilder log = new StringBuilder();
        TrackInfoFetcher.fetchNow(url, new TrackInfoFetcher.Callback() {
            public void onTrackInfo(TrackInfo i) {
                log.append(i == null ? "null" : i.url + " " + i.contentType + " " + i.contentLength);
            }

            public void onError(String message, int code) {
                // The trailing space separates the code from the null result that follows it, as
                // in "-1 null".
                log.append(code).append(' ');
            }
        });
        return log.toString();
    }

    @Test
    public void errorCodesThenNull() throws IOException {
        assertEquals("-1 null", fetch(dead()));
        assertEquals("-3 null", fetch(serve() + "/e"));
    }

    @Test
    public void streamGivesNullFileGivesFinalUrlTypeAndLength() throws IOException {
        String base = serve();
        assertEquals("null", fetch(base + "/s"));
        assertEquals(base + "/f audio/mpeg 5", fetch(base + "/r"));
    }
}
