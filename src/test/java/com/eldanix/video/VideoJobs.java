package com.eldanix.video;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.eldanix.ai.AiStubs;
import com.eldanix.support.ServerJobTest;

/**
 * Shared steps of the video and podcast job tests. Starts, once per test JVM, the converter worker
 * stand-in (stubs/VideoConverterStub.java) on the test database and file storage, handing document
 * previews to the preview service of jobs/items.properties, and the model provider stand-in; makes
 * small media files with Debian's ffmpeg. The items previews test starts them through init().
 */
public abstract class VideoJobs extends ServerJobTest {

    static final Path MEDIA;

    static {
        AiStubs.init();
        try {
            MEDIA = Files.createTempDirectory("video-jobs");
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-f", "lavfi", "-i", "sine=frequency=440",
                    "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", MEDIA.resolve("clip.mp4").toString());
            ffmpeg("-f", "lavfi", "-i", "sine=frequency=300:duration=2", "-c:a", "libmp3lame", MEDIA.resolve("tone.mp3").toString());
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", MEDIA.resolve("cover.jpg").toString());
            String jdbc = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                    .filter(j -> j.contains("postgresql")).findFirst().orElseThrow();
            Process converter = new ProcessBuilder(List.of(System.getProperty("java.home") + "/bin/java", "-cp", jdbc,
                    "stubs/VideoConverterStub.java",
                    env("LAYERS_TEST_DB_URL", "jdbc:postgresql://localhost:5432/layers_test"),
                    env("LAYERS_TEST_DB_USERNAME", "layers"), env("LAYERS_TEST_DB_PASSWORD", "layers"),
                    System.getProperty("file.storage.location"), "converter", previewUrl())).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(converter::destroy));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loading the class starts the stand-ins. */
    public static void init() {
    }

    private static String previewUrl() throws java.io.IOException {
        java.util.Properties p = new java.util.Properties();
        try (var in = VideoJobs.class.getResourceAsStream("/jobs/items.properties")) {
            p.load(in);
        }
        return p.getProperty("layers.preview.url");
    }

    private static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? fallback : v;
    }

    private static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + cmd);
    }

    protected String page(String token) throws Exception {
        String ws = json(call("POST", "/v1/workspaces", token, Map.of("workspaceName", "Videos"))).path("workspaceId").asText();
        HttpResponse<String> r = call("POST", "/v1/pages/ui", token, Map.of("title", "Lesson", "content", "Cats sleep a lot. Dogs like walks.",
                "plainText", "Cats sleep a lot. Dogs like walks.", "workspaceId", ws, "parentId", ws, "parentType", 1));
        if (r.statusCode() != 201) throw new IllegalStateException(r.statusCode() + " " + r.body());
        return json(r).path("id").asText();
    }

    protected HttpResponse<String> send(String method, String path, String token, String contentType, HttpRequest.BodyPublisher body,
                                        String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path))).header("Authorization", "Bearer " + token)
                .header("Content-Type", contentType).method(method, body);
        for (int i = 0; i + 1 < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** One chunk of a resumable upload: bytes [from, to) of the file. */
    protected HttpResponse<String> chunk(String uploadUrl, String token, byte[] file, int from, int to) throws Exception {
        return send("PUT", uploadUrl, token, "application/octet-stream",
                HttpRequest.BodyPublishers.ofByteArray(Arrays.copyOfRange(file, from, to)),
                "Content-Range", "bytes " + from + "-" + (to - 1) + "/" + file.length);
    }

    /** A multipart body with one file part and plain fields. */
    protected HttpResponse<String> multipart(String path, String token, String fileName, String type, byte[] content,
                                             String... fields) throws Exception {
        String boundary = "----video" + UUID.randomUUID();
        var out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send("POST", path, token, "multipart/form-data; boundary=" + boundary, HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()));
    }

    /** A video uploaded whole onto a new page of the user; returns the init answer. */
    protected com.fasterxml.jackson.databind.JsonNode uploadedVideo(String token) throws Exception {
        byte[] clip = Files.readAllBytes(MEDIA.resolve("clip.mp4"));
        var init = json(call("POST", "/v1/videos/init", token, Map.of("parentId", page(token), "parentType", "PAGE",
                "file", Map.of("originalFileName", "clip.mp4", "contentType", "video/mp4", "bytesTotal", clip.length))));
        HttpResponse<String> r = chunk(init.path("uploadUrl").asText(), token, clip, 0, clip.length);
        if (r.statusCode() != 200) throw new IllegalStateException(r.statusCode() + " " + r.body());
        return init;
    }
}
