package com.eldanix.chat;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Starts the LiveKit and Giphy/Unsplash stand-ins from stubs/ once per test JVM, on the ports of jobs/chat.properties.
 * The LiveKit stand-in records what a test puts in {@link #MEDIA}: MEDIA/&lt;room&gt;/room.mp4 and MEDIA/&lt;room&gt;/&lt;identity&gt;.ogg.
 */
public final class ChatStubs {

    static final Properties P = new Properties();
    static final int LIVEKIT_PORT;
    static final int MEDIA_PORT;
    /** The media folder of the LiveKit stand-in: what the participants of its rooms publish. */
    public static final Path MEDIA;

    static {
        try (InputStream in = ChatStubs.class.getResourceAsStream("/jobs/chat.properties")) {
            P.load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        LIVEKIT_PORT = Integer.parseInt(P.getProperty("layers.test.chat.livekit-port"));
        MEDIA_PORT = Integer.parseInt(P.getProperty("layers.test.chat.media-port"));
        String java = System.getProperty("java.home") + "/bin/java";
        String jars = String.join(File.pathSeparator, List.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .stream().filter(j -> j.contains("livekit-server") || j.contains("protobuf-java")).toList());
        try {
            MEDIA = Files.createTempDirectory("livekit-media");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        start(List.of(java, "-cp", jars, "stubs/LiveKitServerStub.java", "--media=" + MEDIA, String.valueOf(LIVEKIT_PORT),
                P.getProperty("livekit.api-key"), P.getProperty("livekit.api-secret")), LIVEKIT_PORT);
        start(List.of(java, "stubs/MediaSearchStub.java", String.valueOf(MEDIA_PORT)), MEDIA_PORT);
    }

    private static void start(List<String> cmd, int port) {
        try {
            Process p = new ProcessBuilder(new ArrayList<>(cmd)).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 300; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("stand-in did not start: " + cmd);
        } catch (InterruptedException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void init() {
        // loading the class starts the stand-ins
    }

    /** A control call of the LiveKit stand-in (join, leave, publish, finish, webhook, state). */
    public static String livekit(String route, Map<String, String> query) throws Exception {
        StringBuilder q = new StringBuilder();
        query.forEach((k, v) -> q.append(q.isEmpty() ? "?" : "&").append(k).append('=')
                .append(java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8)));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + LIVEKIT_PORT + "/stub/" + route + q))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The user id (JWT subject) of an access token. */
    public static String userId(String token) throws Exception {
        return claims(token).path("sub").asText();
    }

    /** The claims of a JWT (access or LiveKit call token). */
    static com.fasterxml.jackson.databind.JsonNode claims(String token) throws Exception {
        String payload = new String(java.util.Base64.getUrlDecoder().decode(token.split("\\.")[1]),
                java.nio.charset.StandardCharsets.UTF_8);
        return new com.fasterxml.jackson.databind.ObjectMapper().readTree(payload);
    }

    /**
     * Opens an SSE stream, waits until it is ready ({@code ready} answers true, or with null: its first event came),
     * runs {@code trigger}, and returns the events read ("name data") up to the first one named {@code until}, or
     * what came within 10 s; then closes the stream.
     */
    static List<String> sse(String url, String token, String until, Callable<Boolean> ready, Callable<?> trigger) throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        AtomicReference<Stream<String>> open = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        CompletableFuture<Void> reading = HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(url))
                        .header("Authorization", "Bearer " + token).header("Accept", "text/event-stream").build(),
                HttpResponse.BodyHandlers.ofLines()).thenAcceptAsync(r -> {
            try (Stream<String> lines = r.body()) {
                open.set(lines);
                String name = null;
                for (Iterator<String> it = lines.iterator(); !done.get() && it.hasNext(); ) {
                    String line = it.next();
                    if (line.startsWith("event:")) name = line.substring(6).trim();
                    else if (line.startsWith("data:") && name != null) {
                        events.add(name + " " + line.substring(5).trim());
                        if (name.equals(until)) return;
                        name = null;
                    }
                }
            }
        });
        try {
            for (int i = 0; i < 100 && !(ready == null ? !events.isEmpty() : ready.call()); i++) Thread.sleep(100);
            trigger.call();
            reading.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException notAll) {
            // the caller's assertions tell what is missing
        } finally {
            done.set(true);
            if (open.get() != null) open.get().close();
        }
        return events;
    }

    /** Privacy settings that let anyone DM, call, add to groups and see stories of this user. */
    static final Map<String, Object> OPEN = Map.of("whoCanDm", "EVERYONE", "whoCanCall", "EVERYONE",
            "whoCanAddToGroups", "EVERYONE", "whoCanSeeStories", "EVERYONE");

    private ChatStubs() {
    }
}
