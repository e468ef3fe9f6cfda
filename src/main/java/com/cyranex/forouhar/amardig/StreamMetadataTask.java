package com.cyranex.forouhar.amardig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTCAST v1 status page (/7.html) of the server of a stream URL. Its body is a comma
 * list: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate, song title. Gives the listener a StreamInfo, StreamInfo.empty() for an empty page, or
 * null when the page could not be read or parsed; after the latter two, onMetadataNotReceived.
 */
class StreamMetadataTask extends TrackInfoTask<String, StreamInfo> {
    interface TrackListener {
        void onStreamInfo(StreamInfo streamInfo);

        void onStatus(String html, int status);
    }

    StreamMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server sends the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                out.write(buffer, 0, n);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        listener.onMetadataReceived(streamInfo);
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            listener.onMetadataNotReceived();
        }
    }

    /**
     * The figures of a status page body; StreamInfo.empty() when it holds no text, null when it
     * is not the comma list.
     */
    static StreamInfo parse(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        if (text.length() == 0) {
            return StreamInfo.empty();
        }
        // the song title may itself hold commas
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
