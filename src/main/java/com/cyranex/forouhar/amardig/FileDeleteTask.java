package com.cyranex.forouhar.amardig;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread. The listener hears on the main thread
 * whether none of them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onComplete(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            if (!file.delete() && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (listener != null)
            listener.onComplete(success);
    }
}
