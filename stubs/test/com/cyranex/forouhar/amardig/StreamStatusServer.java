package com.cyranex.forouhar.amardig;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a SHOUTCAST v1 stream server (none can be had here): a loopback HTTP server that
 * answers GET /7.html with the status page made of the figures it is given, or with an empty body.
 * Any other path gets 404. Tests start it themselves; on its own:
 * {@code java StreamStatusServer port listeners status peak max unique bitrate song} (no figures:
 * empty body), after which the stream URL is http://127.0.0.1:port/stream.
 */
public final class StreamStatusServer implements Closeable {
    private final ServerSocket socket;
    private final String body;
    private final AtomicInteger requests = new AtomicInteger();

    /** Serves "listeners,status,peak,max,unique,bitrate,song" on a free loopback port. */
    public StreamStatusServer(int listeners, int status, int peak, int max, int unique, int bitrate, String song)
            throws IOException {
        this(0, "<html><body>" + listeners + "," + status + "," + peak + "," + max + "," + unique + ","
                + bitrate + "," + song + "</body></html>");
    }

    private StreamStatusServer(int port, String body) throws IOException {
        this.body = body;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "StreamStatusServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Serves a status page with an empty body. */
    public static StreamStatusServer empty() throws IOException {
        return new StreamStatusServer(0, "<html><body></body></html>");
    }

    /** The URL of the stream on this server. */
    public String streamUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
    }

    /** How many times /7.html was asked for. */
    public int requests() {
        return requests.get();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String request = in.readLine();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // headers are not needed
                }
                boolean status = request != null && request.startsWith("GET /7.html ");
                byte[] content = (status ? body : "").getBytes(StandardCharsets.UTF_8);
                if (status) {
                    requests.incrementAndGet();
                }
                OutputStream out = client.getOutputStream();
                out.write(((status ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Type: text/html\r\n"
                        + "Content-Length: " + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(content);
                out.flush();
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(args[0]);
        StringBuilder figures = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            figures.append(i > 1 ? "," : "").append(args[i]);
        }
        StreamStatusServer server = new StreamStatusServer(port, "<html><body>" + figures + "</body></html>");
        System.out.println("stream: " + server.streamUrl());
        Thread.currentThread().join();
    }
}
