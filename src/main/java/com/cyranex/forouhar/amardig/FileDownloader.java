/*
 * Turns each start intent into either a cancel mark or a DownloadTask run on the shared thread
 * pool, and counts running tasks so the service stops itself once none is left. onStartCommand and
 * onPostExecute both run on the main thread, so runningTasks needs no lock. Cancellation works
 * through two static maps keyed by FROM_URI. cancelTimes tells a task to give up, and connections
 * lets a CANCEL disconnect the task's open connection. Data goes to a ".part" file first and is
 * renamed to TO_PATH only after every byte is read, so TO_PATH never holds a partial download.
 */
package com.cyranex.forouhar.amardig;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started service that downloads FROM_URI (http or https) to TO_PATH, each request in its own
 * task, sending ACCEPT_HEADER and refusing an answer whose type is in UNACCEPTABLE_MIME_TYPES. A
 * file already at TO_PATH is kept unless OVERWRITE. It broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the
 * request's extras. CANCEL stops the download of FROM_URI requested before its TIMESTAMP, queued or
 * running.
 */
public class FileDownloader extends Service
{
    private static final String EXTRA = "com.cyranex.forouhar.amardig.extra.";

    // Static, so that a CANCEL reaches downloads whatever instance runs them.
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private static final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<>();

    /**
     * Tasks started and not yet finished. It goes up in onStartCommand and down in onPostExecute.
     */
    private int runningTasks;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.cyranex.forouhar.amardig.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            if (fromUri != null)
            {
                // With no TIMESTAMP, the cancel time is now, so it cancels every request of that
                // URI made up to this moment.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                // a running download stops at once: its blocked read fails
                HttpURLConnection connection = connections.get(fromUri);
                if (connection != null)
                    connection.disconnect();
            }
        } else
        {
            ++runningTasks;
            new DownloadTask(intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // A CANCEL does not change the count, so a CANCEL that arrives while nothing runs stops
        // the service at once.
        if (runningTasks == 0)
            stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private static boolean isCancelRequested(String fromUri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // Cancelled when the cancel time is not before the request's time. A cancel at 1000 stops
        // a request stamped 900 or 1000, but not one stamped 1200. A request with no TIMESTAMP
        // reads as 0, so any recorded cancel of its URI stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private class DownloadTask extends AsyncTask<Void, Void, Void>
    {
        private final Intent request;

        DownloadTask(Intent request)
        {
            this.request = request;
        }

        /**
         * Every reply carries all of the request's extras, so receivers can match it to their
         * request by FROM_URI or TO_PATH.
         */
        private void broadcast(String name, Intent reply)
        {
            reply.setAction("com.cyranex.forouhar.amardig.FileDownloader.broadcast." + name);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtras(request);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(reply);
        }

        private void broadcastError(String message)
        {
            broadcast("ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
        }

        private void broadcastProgress(long bytes, long total)
        {
            broadcast("PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
            File file = new File(toPath);
            // the same name as AudioCacheMap.getTempPath
            File temp = new File(toPath + ".part");
            // Checked first, so a task that was queued when the CANCEL came never opens a
            // connection.
            if (isCancelRequested(fromUri, timestamp))
            {
                broadcast("CANCELLED", new Intent());
                return null;
            }
            // An existing file counts as done without any network access.
            if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
            {
                broadcast("DOWNLOADED", new Intent());
                return null;
            }
            broadcast("DOWNLOADING", new Intent());
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connections.put(fromUri, connection);
                // a CANCEL that came before the put found no connection to stop
                if (isCancelRequested(fromUri, timestamp))
                    throw new IOException("cancelled");
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any 2xx code passes: 200 and 206 give 2, while 304 gives 3 and 404 gives 4.
                if (code / 100 != 2)
                {
                    broadcastError(code + " " + connection.getResponseMessage());
                    return null;
                }
                String type = connection.getContentType();
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing type becomes "", which
                // is refused only if the list holds "".
                String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType))
                {
                    broadcastError(getString(R.string.error_unacceptable_mime_type, mimeType));
                    return null;
                }
                // getContentLength gives -1 when the length is unknown, and that becomes a total
                // of 0.
                long total = Math.max(connection.getContentLength(), 0);
                // Starting 500 ms in the past lets the first chunk be reported at once.
                long bytes = 0, reported = SystemClock.uptimeMillis() - 500;
                byte[] buffer = new byte[16384];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try
                {
                    int n;
                    // The cancel check comes before each read, and a disconnect from CANCEL makes
                    // a blocked read throw, so both queued and blocked reads stop.
                    while (!isCancelRequested(fromUri, timestamp) && (n = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // at most two progress reports a second
                        if (SystemClock.uptimeMillis() - reported >= 500)
                        {
                            broadcastProgress(bytes, total);
                            reported = SystemClock.uptimeMillis();
                        }
                    }
                } finally
                {
                    out.close();
                    in.close();
                }
                // A cancel can end the loop the same way the end of the stream does. This check
                // tells the two apart so a cut-short file is never renamed.
                if (isCancelRequested(fromUri, timestamp))
                    throw new IOException("cancelled");
                broadcastProgress(bytes, total);
                if (!temp.renameTo(file))
                    throw new IOException("cannot rename " + temp + " to " + file);
                broadcast("DOWNLOADED", new Intent());
            } catch (IOException | RuntimeException e)
            {
                // Drops the partial data whatever the failure. The error returns before the stream
                // is opened leave no temp file behind.
                temp.delete();
                if (isCancelRequested(fromUri, timestamp))
                    broadcast("CANCELLED", new Intent());
                else
                    broadcastError(e.toString());
            } finally
            {
                if (connection != null)
                {
                    // Removes the entry only if it still maps to this connection, so a later
                    // download of the same URI keeps its own entry.
                    connections.remove(fromUri, connection);
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The last task to finish stops the service.
            if (--runningTasks == 0)
                stopSelf();
        }
    }
}
