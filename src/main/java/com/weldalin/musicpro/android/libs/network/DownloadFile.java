/*
 * Copies the resource at strings[0] to the file path strings[1] on the AsyncTask background
 * thread, reading up to 1024 bytes at a time. Progress is not published through the task; instead
 * the volatile counters can be polled from another thread. The task's result is always null, and
 * errors are printed and swallowed.
 */
package com.weldalin.musicpro.android.libs.network;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, Integer, String> {

    /**
     * Both are -1 before the copy starts; contentLength also stays -1 when the server sends no
     * length.
     */
    private volatile long receivedSize = -1;
    private volatile long contentLength = -1;

    @Override
    protected String doInBackground(String... strings) {
        try {
            URL url = new URL(strings[0]);

            // Open Connection.
            URLConnection connection = url.openConnection();
            connection.connect();
            this.contentLength = connection.getContentLength();

            // Input Stream
            InputStream inputStream = new BufferedInputStream(url.openStream());

            // Output Stream
            OutputStream outputStream = new FileOutputStream(strings[1]);

            byte data[] = new byte[1024];
            int count;
            // Reset to 0 just before copying, so a poller can tell a started transfer from one not
            // yet begun.
            this.receivedSize = 0;

            while ((count = inputStream.read(data)) != -1) {
                this.receivedSize += count;

                outputStream.write(data, 0, count);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();

        } catch(Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    public long getReceivedSize() {
        return this.receivedSize;
    }

    public long getContentLength() {
        return this.contentLength;
    }
}
