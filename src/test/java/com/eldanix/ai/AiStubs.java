package com.eldanix.ai;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the model provider stand-in (stubs/AiProviderStub.java) once per test JVM, on the port of
 * jobs/ai.properties that openai.url points at. The video and podcast tests use it too. {@link #start}
 * starts other stand-ins of stubs/.
 */
public final class AiStubs {

    static {
        Properties p = new Properties();
        try (InputStream in = AiStubs.class.getResourceAsStream("/jobs/ai.properties")) {
            p.load(in);
            int port = Integer.parseInt(p.getProperty("layers.test.ai.provider-port"));
            Runtime.getRuntime().addShutdownHook(new Thread(start(port, "stubs/AiProviderStub.java", String.valueOf(port))::destroy));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a stand-in of stubs/ (its file and arguments) and waits until it listens on the port. */
    public static Process start(int port, String... stub) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(List.of(stub));
        Process process = new ProcessBuilder(command).inheritIO().start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception notYet) {
                if (i > 300) throw new IllegalStateException(stub[0] + " did not start on " + port);
                Thread.sleep(100);
            }
        }
    }

    /** Loading the class starts the stand-in. */
    public static void init() {
    }

    private AiStubs() {
    }
}
