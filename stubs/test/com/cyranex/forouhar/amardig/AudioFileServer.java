package com.cyranex.forouhar.amardig;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a web server with audio files, on loopback at a free port, for the tests and the
 * start: /<name>.mp3 answers SIZE bytes of audio/mpeg, /slow.mp3 the same but holds after the first
 * 1000 bytes until release() (at most 10 s), any other path a text/html page. It keeps the Accept
 * header of the last request. On its own ({@code java AudioFileServer}) it prints a track's URL and
 * serves until killed.
 */
public class AudioFileServer
{
    public static final int SIZE = 40000;

    private final HttpServer server;
    private final CountDownLatch held = new CountDownLatch(1);
    public volatile String lastAccept;

    public AudioFileServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            boolean audio = path.endsWith(".mp3");
            byte[] body = audio ? content() : "<html><body>Not audio</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                int first = path.equals("/slow.mp3") ? 1000 : body.length;
                out.write(body, 0, first);
                out.flush();
                if (first < body.length)
                {
                    held.await(10, TimeUnit.SECONDS);
                    out.write(body, first, body.length - first);
                }
            } catch (IOException | InterruptedException e)
            {
                // the client went away
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        System.out.println(new AudioFileServer().url("/track.mp3"));
    }

    /**
     * The bytes every audio path answers.
     */
    public static byte[] content()
    {
        byte[] bytes = new byte[SIZE];
        for (int i = 0; i < SIZE; i++)
            bytes[i] = (byte) (i * 7);
        return bytes;
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void release()
    {
        held.countDown();
    }

    public void stop()
    {
        release();
        server.stop(0);
    }
}
