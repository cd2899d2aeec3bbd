package com.eldanix.documents;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the e-signature, signature archive, document converter and Stripe stand-ins from stubs/ once
 * per test JVM, on the ports of jobs/documents.properties. The document converter also serves as the
 * preview service of the items previews test.
 */
public final class DocumentsStubs {

    static {
        Properties p = new Properties();
        try (InputStream in = DocumentsStubs.class.getResourceAsStream("/jobs/documents.properties")) {
            p.load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String java = System.getProperty("java.home") + "/bin/java";
        String bc = String.join(File.pathSeparator, List.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .stream().filter(j -> j.contains("bcprov") || j.contains("bcpkix") || j.contains("bcutil")).toList());
        start(List.of(java, "-cp", bc, "stubs/ESignServiceStub.java"), p.getProperty("layers.test.documents.esign-port"));
        start(List.of(java, "-cp", bc, "stubs/CryptoProArchiveStub.java"), p.getProperty("layers.test.documents.archive-port"));
        start(List.of(java, "stubs/DocumentConverterStub.java"), p.getProperty("layers.test.documents.converter-port"));
        start(List.of(java, "stubs/StripeStub.java"), p.getProperty("layers.test.documents.stripe-port"));
    }

    private static void start(List<String> cmd, String port) {
        List<String> all = new ArrayList<>(cmd);
        all.add(port);
        try {
            Process p = new ProcessBuilder(all).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("java.io.tmpdir"),
                            "layers-documents-stubs.log"))).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 300; i++) {
                try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
                    return;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("stand-in did not start: " + all);
        } catch (InterruptedException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void init() {
        // loading the class starts the stand-ins
    }

    private DocumentsStubs() {
    }
}
