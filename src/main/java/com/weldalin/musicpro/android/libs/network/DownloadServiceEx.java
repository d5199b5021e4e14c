/*
 * Downloads files for callers that pass an id, URL, destination path and ResultReceiver as intent
 * extras. It uses the same keys, result codes and message order as DownloadService: PENDING, one
 * PROGRESS per chunk, then SUCCESSFUL or FAILED. onStartCommand runs on the main thread, validates
 * the extras and prepares the destination folder, then hands the copy to a WorkerThread.
 * runningCount is shared between the main thread and all workers: it is raised before a worker
 * starts, lowered once in that worker's finally block, and checked by stopIfIdle. Requests
 * rejected before a worker starts are answered at once and may also stop the service.
 */
package com.weldalin.musicpro.android.libs.network;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Started service that runs each download on its own thread, so several downloads can run at once.
 * The service stops itself with the most recent startId once no download is running.
 */
public class DownloadServiceEx extends Service {

    /**
     * Milliseconds, used for both the connect and read timeouts of each download.
     */
    private static final int TIMEOUT = 30000;

    public static final String SERVICE = "net.afsysho.DownloadServiceEx";

    /**
     * Same values as DownloadService, so one receiver can handle either service.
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
    public static final String NOTIFICATION_URL = "url";
    public static final String NOTIFICATION_RECEIVED_SIZE = "received_size";
    public static final String NOTIFICATION_CONTENT_LENGTH = "content_length";
    public static final String NOTIFICATION_ERROR_MESSAGE = "error_message";

    /**
     * Number of workers started and not yet finished; atomic because the main thread raises it and
     * worker threads lower it.
     */
    private final AtomicInteger runningCount = new AtomicInteger();
    /**
     * The newest startId seen, volatile so workers read the latest value; stopSelf(int) only stops
     * when this matches the newest request, so a request arriving later keeps the service alive.
     */
    private volatile int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before validation, so even a rejected request becomes the id that stopIfIdle
        // uses.
        lastStartId = startId;
        // A null intent does nothing and does not call stopIfIdle.
        if(intent != null) {

            // Long.MAX_VALUE marks a missing id extra, so that id value is treated as invalid.
            long id = intent.getLongExtra(DownloadServiceEx.PARAMETER_ID, Long.MAX_VALUE);
            String urlPath = intent.getStringExtra(DownloadServiceEx.PARAMETER_URL);
            String dstPath = intent.getStringExtra(DownloadServiceEx.PARAMETER_DISTINATION);
            ResultReceiver receiver = intent.getParcelableExtra(DownloadServiceEx.PARAMETER_RECEIVER);

            if(id != Long.MAX_VALUE && urlPath != null && dstPath != null && receiver != null) {
                if(parentDirectory(dstPath)) {
                    try {
                        // Raised before start so the worker's decrement in its finally block
                        // always pairs with it; with nothing else running, the count goes from 0
                        // to 1 and back to 0 when the worker ends.
                        runningCount.incrementAndGet();
                        WorkerThread workerThread = new WorkerThread(intent, startId, id, urlPath, dstPath, receiver);
                        workerThread.start();
                    } catch(Exception exception) {
                        DownloadServiceEx.sendError(receiver, id, urlPath, "Couldn't start thread." );

                        // Undoes the increment for a thread that never ran, keeping the count
                        // balanced.
                        runningCount.decrementAndGet();
                        stopIfIdle();

                        exception.printStackTrace();
                    }
                } else {
                    DownloadServiceEx.sendError(receiver, id, urlPath, "Couldn't create directory." );

                    stopIfIdle();
                }
            } else {
                if(receiver != null) {
                    DownloadServiceEx.sendError(receiver, id, urlPath, "Invalid parameters." );
                }

                stopIfIdle();
            }
        }

        // If the process is killed, the service is not restarted and running downloads are not
        // resumed.
        return START_NOT_STICKY;
    }

    /**
     * Stops the service unless a download is still running; the last one to end stops it.
     */
    private void stopIfIdle() {
        // With two downloads running the count is 2: the first to end leaves 1 and keeps the
        // service, and the second leaves 0 and calls stopSelf.
        if (runningCount.get() == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Does nothing; worker threads are not interrupted here.
     */
    @Override
    public void onDestroy() {

    }

    /**
     * True when the destination's parent folder exists or mkdirs creates it; a path with no parent
     * folder throws inside and gives false.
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

    private static void sendProgress(ResultReceiver receiver, long id, String urlPath, long receivedSize, long contentLength) {
        Bundle bundle = new Bundle();
        bundle.putLong(DownloadServiceEx.NOTIFICATION_ID, id);
        bundle.putString(DownloadServiceEx.NOTIFICATION_URL, urlPath);
        bundle.putLong(DownloadServiceEx.NOTIFICATION_RECEIVED_SIZE, receivedSize);
        bundle.putLong(DownloadServiceEx.NOTIFICATION_CONTENT_LENGTH, contentLength);
        receiver.send(DownloadServiceEx.RESULT_CODE_PROGRESS, bundle);
    }

    private static void sendSuccessful(ResultReceiver receiver, long id, String urlPath, long receivedSize, long contentLength) {
        Bundle bundle = new Bundle();
        bundle.putLong(DownloadServiceEx.NOTIFICATION_ID, id);
        bundle.putString(DownloadServiceEx.NOTIFICATION_URL, urlPath);
        bundle.putLong(DownloadServiceEx.NOTIFICATION_RECEIVED_SIZE, receivedSize);
        bundle.putLong(DownloadServiceEx.NOTIFICATION_CONTENT_LENGTH, contentLength);
        receiver.send(DownloadServiceEx.RESULT_CODE_SUCCESSFUL, bundle);
    }

    /**
     * errorMessage can be null when it comes from an exception without a message.
     */
    private static void sendError(ResultReceiver receiver, long id, String urlPath, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putLong(DownloadServiceEx.NOTIFICATION_ID, id);
        bundle.putString(DownloadServiceEx.NOTIFICATION_URL, urlPath);
        bundle.putString(DownloadServiceEx.NOTIFICATION_ERROR_MESSAGE, errorMessage);
        receiver.send(DownloadServiceEx.RESULT_CODE_FAILED, bundle);
    }

    /**
     * Performs one download on its own thread and reports to that download's receiver;
     * onStartCommand starts each instance once.
     */
    public class WorkerThread extends Thread {
        private Intent intent;
        private int startId;
        private long downloadId;
        private String urlPath;
        private String dstPath;
        private ResultReceiver receiver;

        public WorkerThread(Intent intent, int startId, long downloadId, String urlPath, String dstPath, ResultReceiver receiver) {
            this.intent = intent;
            this.startId = startId;
            this.downloadId = downloadId;
            this.urlPath = urlPath;
            this.dstPath = dstPath;
            this.receiver = receiver;
        }

        @Override
        public void run() {
            try {
                // Notify RESULT_CODE_PENDING
                Bundle bundle = new Bundle();
                bundle.putLong(DownloadServiceEx.NOTIFICATION_ID, downloadId);
                bundle.putString(DownloadServiceEx.NOTIFICATION_URL, urlPath);
                this.receiver.send(DownloadServiceEx.RESULT_CODE_PENDING, bundle);

                URL url = new URL(this.urlPath);
                HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
                httpUrlConnection.setReadTimeout(TIMEOUT);
                httpUrlConnection.setConnectTimeout(TIMEOUT);

                // Connecting explicitly makes connection failures throw here, before the
                // destination file is opened; getContentLength then gives -1 if the server sent no
                // length.
                httpUrlConnection.connect();
                long contentLength = httpUrlConnection.getContentLength();

                InputStream inputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
                // Opening the stream creates or truncates dstPath, so a later failure leaves a
                // partial file there.
                OutputStream outputStream = new FileOutputStream(this.dstPath);

                byte data[] = new byte[1024];
                long receivedSize = 0;
                int count;

                // Each read of up to 1024 bytes sends a PROGRESS message, so a 10,240-byte file
                // gives at least 10 of them.
                while((count = inputStream.read(data)) != -1) {
                    receivedSize += count;

                    outputStream.write(data, 0, count);

                    // Notify RESULT_CODE_PROGRESS (Update Progress)
                    DownloadServiceEx.sendProgress(this.receiver, this.downloadId, this.urlPath, receivedSize, contentLength);
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // Notify RESULT_CODE_SUCCESSFUL
                DownloadServiceEx.sendSuccessful(this.receiver, this.downloadId, this.urlPath, receivedSize, contentLength);

            } catch(Exception exception) {
                exception.printStackTrace();

                // Notify RESULT_CODE_FAILED
                DownloadServiceEx.sendError(this.receiver, this.downloadId, this.urlPath, exception.getMessage());

            } finally {
                // Runs once for every download, whether it succeeded or failed, so the last
                // download to end stops the service.
                try {
                    runningCount.decrementAndGet();
                    stopIfIdle();
                } catch(Exception exception) {

                }
            }
        }
    }
}
