/*
 * Downloads one URL per intent to a destination file on the IntentService worker thread, handling
 * queued intents one at a time. The caller passes an id, URL, destination path and ResultReceiver
 * as extras. The receiver gets PENDING, then one PROGRESS per chunk read, then SUCCESSFUL or
 * FAILED. Every bundle carries the id and URL; progress and success add the received size and
 * content length, and failures add an error message. Without a receiver nothing is reported.
 */
package com.weldalin.musicpro.android.libs.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {
    
    /**
     * Milliseconds, used for both connecting and reading.
     */
    private static final int TIMEOUT = 30000;
    
    /**
     * Result codes sent through ResultReceiver.send; DownloadServiceEx uses the same values.
     */
    public static final int RESULT_CODE_PENDING = 10000;
    public static final int RESULT_CODE_PROGRESS = 10001;
    public static final int RESULT_CODE_SUCCESSFUL = 10002;
    public static final int RESULT_CODE_FAILED = 10003;

    // Input
    public static final String PARAMETER_ID = "id";
    public static final String PARAMETER_URL = "url";
    public static final String PARAMETER_DISTINATION = "dst";
    public static final String PARAMETER_RECEIVER = "receiver";

    // Output
    public static final String NOTIFICATION_ID = "id";
    /**
     * The output keys for id and URL reuse the input keys' strings, so each name means the same
     * value in both directions.
     */
    public static final String NOTIFICATION_URL = "url";
    public static final String NOTIFICATION_RECEIVED_SIZE = "received_size";
    public static final String NOTIFICATION_CONTENT_LENGTH = "content_length";
    public static final String NOTIFICATION_ERROR_MESSAGE = "error_message";

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Long.MAX_VALUE marks a missing id extra, so a real id of Long.MAX_VALUE is rejected as
        // invalid.
        long id = intent.getLongExtra(DownloadService.PARAMETER_ID, Long.MAX_VALUE);
        String urlPath = intent.getStringExtra(DownloadService.PARAMETER_URL);
        String dstPath = intent.getStringExtra(DownloadService.PARAMETER_DISTINATION);
        ResultReceiver receiver = intent.getParcelableExtra(DownloadService.PARAMETER_RECEIVER);

        if(id != Long.MAX_VALUE && urlPath != null && dstPath != null && receiver != null) {
            // The destination's parent folder is created before any network work; a failure there
            // is reported without connecting.
            if(parentDirectory(dstPath)) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putLong(DownloadService.NOTIFICATION_ID, id);
                    bundle.putString(DownloadService.NOTIFICATION_URL, urlPath);
                    // Sent before connecting, so the caller hears about the id even when the
                    // connection then fails.
                    receiver.send(DownloadService.RESULT_CODE_PENDING, bundle);

                    URL url = new URL(urlPath);
                    HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
                    httpUrlConnection.setReadTimeout(TIMEOUT);
                    httpUrlConnection.setConnectTimeout(TIMEOUT);
                    // Opens the connection implicitly; it is -1 when the server sends no length,
                    // and progress bundles then carry -1 too.
                    long contentLength = httpUrlConnection.getContentLength();

                    InputStream inputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
                    OutputStream outputStream = new FileOutputStream(dstPath);

                    byte data[] = new byte[1024];
                    long receivedSize = 0;
                    int count;

                    // One PROGRESS message per read of up to 1024 bytes, so a 3 MB file of
                    // 3,145,728 bytes produces at least 3072 of them.
                    while((count = inputStream.read(data)) != -1) {

                        receivedSize += count;

                        outputStream.write(data, 0, count);

                        bundle = new Bundle();
                        bundle.putLong(DownloadService.NOTIFICATION_ID, id);
                        bundle.putString(DownloadService.NOTIFICATION_URL, urlPath);
                        bundle.putLong(DownloadService.NOTIFICATION_RECEIVED_SIZE, receivedSize);
                        bundle.putLong(DownloadService.NOTIFICATION_CONTENT_LENGTH, contentLength);
                        receiver.send(DownloadService.RESULT_CODE_PROGRESS, bundle);
                    }

                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();

                    bundle = new Bundle();
                    bundle.putLong(DownloadService.NOTIFICATION_ID, id);
                    bundle.putString(DownloadService.NOTIFICATION_URL, urlPath);
                    bundle.putLong(DownloadService.NOTIFICATION_RECEIVED_SIZE, receivedSize);
                    bundle.putLong(DownloadService.NOTIFICATION_CONTENT_LENGTH, contentLength);
                    receiver.send(DownloadService.RESULT_CODE_SUCCESSFUL, bundle);
                } catch(Exception exception) {
                    // Any failure, including a bad URL or an HTTP error status that makes
                    // getInputStream throw, becomes FAILED with the exception's message, which may
                    // be null.
                    exception.printStackTrace();

                    Bundle bundle = new Bundle();
                    bundle.putLong(DownloadService.NOTIFICATION_ID, id);
                    bundle.putString(DownloadService.NOTIFICATION_URL, urlPath);
                    bundle.putString(DownloadService.NOTIFICATION_ERROR_MESSAGE, exception.getMessage());
                    receiver.send(DownloadService.RESULT_CODE_FAILED, bundle);
                }

            } else {

                Bundle bundle = new Bundle();
                bundle.putLong(DownloadService.NOTIFICATION_ID, id);
                bundle.putString(DownloadService.NOTIFICATION_URL, urlPath);
                bundle.putString(DownloadService.NOTIFICATION_ERROR_MESSAGE, "Couldn't create directory." );
                receiver.send(DownloadService.RESULT_CODE_FAILED, bundle);
            }
        } else if(receiver != null) {

            // With a receiver but bad extras, the bundle may carry Long.MAX_VALUE as the id and a
            // null URL.
            Bundle bundle = new Bundle();
            bundle.putLong(DownloadService.NOTIFICATION_ID, id);
            bundle.putString(DownloadService.NOTIFICATION_URL, urlPath);
            bundle.putString(DownloadService.NOTIFICATION_ERROR_MESSAGE, "Invalid parameters." );
            receiver.send(DownloadService.RESULT_CODE_FAILED, bundle);
        }

    }

    /**
     * True when the parent folder exists or mkdirs creates it; false otherwise, including for a
     * bare name like song.mp3, whose getParentFile is null, since the resulting exception is
     * caught.
     */
    private boolean parentDirectory(String path) {
        boolean result = false;

        try {
            File file = new File(path);

            System.out.println(path);

            if(!file.getParentFile().exists()) {
                result = file.getParentFile().mkdirs();
            } else {
                result = true;
            }

        } catch(Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * Only forwards to the base onReceiveResult, so it reacts to no result code itself.
     */
    private class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);

        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            super.onReceiveResult(resultCode, resultData);
        }
    }
}
