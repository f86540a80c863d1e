/*
 * Answers two reachability questions, whether the stream server and a general probe address reply
 * with success, by sending both through one private helper that makes a single HTTP request on a
 * short-lived worker thread. Each call creates its own executor and shuts it down, so calls share
 * nothing.
 */
package com.lannodor.dk5channnel.dk5channel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// Both addresses are settings (system properties, read at each call), so a run can point them at this machine.
public class check_internet {

    public boolean Server_Response(int timeout) {
        return answers(System.getProperty("dk5.server", "http://203.0.113.10/dk5/live/index.m3u8"), timeout);
    }

    public boolean hasActiveInternetConnection(int timeout) {
        return answers(System.getProperty("dk5.probe", "http://clients3.google.com/generate_204"), timeout);
    }

    // True when the address answers with a 2xx code within timeout ms. The request runs on a worker
    // thread, since Android refuses network on the UI thread, where both checks are called.
    private boolean answers(final String address, final int timeout) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<Boolean> answer = worker.submit(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                try {
                    // Integer division keeps only the hundreds digit, so 200 or 204 gives 2 and
                    // counts, while 301 gives 3 and 404 gives 4 and do not.
                    return connection.getResponseCode() / 100 == 2;
                } finally {
                    connection.disconnect();
                }
            }
        });
        try {
            // The total wait is also capped at timeout, because connect and read could each use a
            // full timeout; a timeout, interruption or any request error all read as false.
            return answer.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, so the executor takes no more tasks and a request still running
            // after a timeout is sent an interrupt.
            worker.shutdownNow();
        }
    }
}
