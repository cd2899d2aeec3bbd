package com.eldanix.ai;

import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.Properties;

/**
 * Starts the model provider stand-in (stubs/AiProviderStub.java) once per test JVM, on the port of
 * jobs/ai.properties that openai.url points at. The video and podcast tests use it too.
 */
public final class AiStubs {

    static {
        Properties p = new Properties();
        try (InputStream in = AiStubs.class.getResourceAsStream("/jobs/ai.properties")) {
            p.load(in);
            int port = Integer.parseInt(p.getProperty("layers.test.ai.provider-port"));
            Process stub = new ProcessBuilder(List.of(System.getProperty("java.home") + "/bin/java",
                    "stubs/AiProviderStub.java", String.valueOf(port))).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    if (i > 300) throw new IllegalStateException("AI provider stand-in did not start on " + port);
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loading the class starts the stand-in. */
    public static void init() {
    }

    private AiStubs() {
    }
}
