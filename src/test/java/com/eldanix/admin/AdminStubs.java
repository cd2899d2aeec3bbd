/*
 * Loads jobs/admin.properties from the classpath and launches two stub servers as child Java
 * processes when the class is first initialised, which the JVM does once. Any access to P or
 * init() triggers it. Startup blocks until each port accepts a connection, and the processes are
 * killed at JVM exit.
 */
package com.eldanix.admin;

import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Properties;

/** Starts the payment and licence issuer stand-ins from stubs/ once per test JVM, on the ports of jobs/admin.properties. */
final class AdminStubs {

    static final Properties P = new Properties();

    static {
        // A missing resource gives a null stream, which Properties.load rejects with an exception
        // that ends up wrapped below.
        try (InputStream in = AdminStubs.class.getResourceAsStream("/jobs/admin.properties")) {
            P.load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A missing port property makes parseInt fail, and the class cannot be used for the rest
        // of the run.
        start("stubs/PaymentsStub.java", Integer.parseInt(P.getProperty("layers.test.admin.payments-port")));
        start("stubs/LicenseIssuerStub.java", Integer.parseInt(P.getProperty("layers.test.admin.licence-issuer-port")));
    }

    private static void start(String stub, int port) {
        try {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // Runs the stub's .java source directly with the JDK's java launcher, passing the port
            // as its only argument; its output is discarded.
            Process p = new ProcessBuilder(java, stub, String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Without the hook the child process would outlive the test JVM.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Polls by opening a TCP connection up to 300 times, 100 ms apart (about 30 seconds),
            // and returns on the first success.
            for (int i = 0; i < 300; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("stand-in did not start: " + stub);
        } catch (InterruptedException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calling this empty method just forces class initialisation.
     */
    static void init() {
        // loading the class starts the stand-ins
    }

    private AdminStubs() {
    }
}
