/*
 * Checks two download services. Each is fed an intent with an id, a source address, an id-named
 * mp3 destination in the cache folder and a ResultReceiver. DownloadServiceEx is started twice
 * through onStartCommand with failing addresses and must stop itself only when its last running
 * download has ended. DownloadService's onHandleIntent is called directly against a local HTTP
 * server that counts requests. The Results receiver can hold a worker inside its callback until
 * the test releases a latch.
 */
package com.weldalin.musicpro.android.libs.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;
import com.weldalin.musicpro.TestHost;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /** Keeps the result codes; holds the sending worker at PENDING until released. */
    private static class Results extends ResultReceiver {
        final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
        final CountDownLatch release;

        Results(CountDownLatch release) {
            // With no handler, ResultReceiver calls onReceiveResult on the sending thread, so the
            // await below blocks the worker that sent the result.
            super(null);
            this.release = release;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            codes.add(resultCode);
            try {
                // Every result waits here; a latch made with a count of 0 never blocks.
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent download(Class<?> service, long id, String url, ResultReceiver receiver) {
        return new Intent(RuntimeEnvironment.getApplication(), service)
                .putExtra(DownloadServiceEx.PARAMETER_ID, id)
                .putExtra(DownloadServiceEx.PARAMETER_URL, url)
                .putExtra(DownloadServiceEx.PARAMETER_DISTINATION, new File(dir, id + ".mp3").getPath())
                .putExtra(DownloadServiceEx.PARAMETER_RECEIVER, receiver);
    }

    @Test
    public void theServiceStopsWhenItsLastRunningDownloadEnds() throws Exception {
        DownloadServiceEx service = Robolectric.buildService(DownloadServiceEx.class).create().get();
        CountDownLatch older = new CountDownLatch(1);
        Results first = new Results(older);
        // "no address" cannot be fetched, so the download fails. The last argument is the start
        // id, 1 and then 2.
        service.onStartCommand(download(DownloadServiceEx.class, 1, "no address", first), 0, 1);
        Results second = new Results(new CountDownLatch(0));
        service.onStartCommand(download(DownloadServiceEx.class, 2, "no address", second), 0, 2);

        // The second download fails and returns while the first is still held in its callback.
        TestHost.waitFor(() -> second.codes.contains(DownloadServiceEx.RESULT_CODE_FAILED));
        Thread.sleep(500);
        // Half a second later the service has not stopped, because the first download is still
        // running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        older.countDown();
        TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Once released, the first download ends with FAILED as its last code, and the service
        // stops itself.
        assertEquals(DownloadServiceEx.RESULT_CODE_FAILED, (int) first.codes.get(first.codes.size() - 1));
    }

    @Test
    public void aDownloadTakesOneRequest() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port. The handler counts each request and answers with 4 zero
        // bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        server.start();
        try {
            Results results = new Results(new CountDownLatch(0));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/1.mp3";
            // onHandleIntent runs on the test thread, so all results are in once it returns.
            Robolectric.buildService(DownloadService.class).create().get()
                    .onHandleIntent(download(DownloadService.class, 1, url, results));
            assertEquals(DownloadService.RESULT_CODE_SUCCESSFUL, (int) results.codes.get(results.codes.size() - 1));
            // The 4-byte file is fetched with a single request.
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
