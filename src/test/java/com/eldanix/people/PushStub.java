/*
 * Runs a separate Java process on a fixed local port to record the push requests the server sends,
 * started at most once per JVM, and reads back over HTTP what it recorded.
 */
package com.eldanix.people;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

/** Starts stubs/MobilePushStub.java once for the people tests (port from people.properties) and reads what it kept. */
final class PushStub {
    /**
     * Fixed port; it must match the port the server is configured to push to.
     */
    static final int PORT = 3153;
    /**
     * Null until the first start(), and only touched under the class lock.
     */
    private static Process process;

    private PushStub() {
    }

    static synchronized void start() {
        // Later calls from other test classes return here, so one process serves them all.
        if (process != null) return;
        try {
            // Uses the launcher of the running JDK, which can run the single source file directly.
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // Output is merged and discarded, so an unread pipe cannot fill up and stall the
            // process.
            process = new ProcessBuilder(java, "stubs/MobilePushStub.java", String.valueOf(PORT))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Kills the process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Waits up to 100 × 200 ms (about 20 seconds) for the port to accept a connection.
            for (int i = 0; i < 100; i++) {
                try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                    return;
                } catch (Exception notYet) {
                    Thread.sleep(200);
                }
            }
            throw new IllegalStateException("push stand-in did not start");
        } catch (Exception e) {
            // Wraps launch, interrupt and timeout failures as unchecked, so the static blocks that
            // call start() fail their test class.
            throw new IllegalStateException(e);
        }
    }

    /** The JSON array of requests the stand-in received so far. */
    static String received() throws Exception {
        // Each call builds a new client and returns the body of GET /received as it is.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + PORT + "/received")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
