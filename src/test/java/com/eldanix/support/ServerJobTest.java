package com.eldanix.support;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import com.eldanix.config.LiveKitHealthProbe;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.UseMainMethod;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

/**
 * Base of the job tests: the server program started through its main method on the PostgreSQL test
 * database, with GreenMail as its SMTP/IMAP server. Every job test extends this class unchanged, so
 * one started program serves them all.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, useMainMethod = UseMainMethod.ALWAYS,
        properties = {
                "spring.datasource.url=${LAYERS_TEST_DB_URL:jdbc:postgresql://localhost:5432/layers_test}",
                "spring.datasource.username=${LAYERS_TEST_DB_USERNAME:layers}",
                "spring.datasource.password=${LAYERS_TEST_DB_PASSWORD:layers}",
                "spring.mail.host=127.0.0.1",
                "spring.mail.port=${layers.test.smtp-port:3025}",
                "app.mail.provider=smtp"
        })
@TestPropertySource(locations = {
        "classpath:jobs/core.properties", "classpath:jobs/items.properties", "classpath:jobs/tasks-forms.properties",
        "classpath:jobs/chat.properties", "classpath:jobs/meetings.properties", "classpath:jobs/video.properties",
        "classpath:jobs/ai.properties", "classpath:jobs/desktop.properties", "classpath:jobs/admin.properties",
        "classpath:jobs/mail.properties", "classpath:jobs/calendar.properties", "classpath:jobs/documents.properties",
        "classpath:jobs/network.properties", "classpath:jobs/people.properties"})
@ActiveProfiles("server")
public abstract class ServerJobTest {

    /** Ports of the test mail server; a second test run beside this one sets other ones. */
    public static final int SMTP_PORT = Integer.getInteger("layers.test.smtp-port", 3025);
    public static final int IMAP_PORT = Integer.getInteger("layers.test.imap-port", 3143);
    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static final HttpClient HTTP = HttpClient.newHttpClient();
    /** The SMTP/IMAP server the program sends its mail to, shared by every job test. */
    protected static final GreenMail MAIL;

    static {
        try {
            System.setProperty("file.storage.location", Files.createTempDirectory("layers-jobs").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MAIL = new GreenMail(new ServerSetup[] {
                new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(IMAP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        MAIL.start();
        // the ICS feed test's HTTPS certificate must be trusted before the program makes its TLS context
        com.eldanix.calendar.CalendarFeedTls.install();
    }

    @LocalServerPort
    protected int port;

    @Autowired
    private LiveKitHealthProbe liveKitProbe;

    /**
     * The LiveKit stand-in starts with the tests that use it, after the program has started, so its
     * reachability probe runs before each test instead of only on its minute schedule.
     */
    @BeforeEach
    void probeLiveKit() {
        liveKitProbe.probe();
    }

    protected String url(String path) {
        return "http://localhost:" + port + path;
    }

    /** Sends a request; body is JSON-encoded unless it is already a String (or null). */
    protected HttpResponse<String> call(String method, String path, String token, Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path)));
        if (token != null) b.header("Authorization", "Bearer " + token);
        String payload = body == null ? null : body instanceof String s ? s : JSON.writeValueAsString(body);
        if (payload != null) b.header("Content-Type", "application/json");
        b.method(method, payload == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(payload));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected JsonNode json(HttpResponse<String> response) throws IOException {
        return JSON.readTree(response.body());
    }

    /** A new account registered over HTTP, as a user signs up; returns its access token. */
    protected String signUp(String name) throws Exception {
        String email = name.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        HttpResponse<String> r = call("POST", "/v1/register", null,
                Map.of("email", email, "password", "Secret#Pass123", "name", name));
        if (r.statusCode() != 200) throw new IllegalStateException("sign-up failed: " + r.statusCode() + " " + r.body());
        return json(r).path("accessToken").asText();
    }

    /** The first group of the pattern in a letter GreenMail received for this address (waits up to a minute for it). */
    protected static String letterTo(String to, String pattern) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (MimeMessage letter : MAIL.getReceivedMessagesForDomain(to)) {
                Matcher m = Pattern.compile(pattern).matcher(text(letter.getContent()));
                if (m.find()) return m.group(1);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no letter to " + to + " with " + pattern);
    }

    private static String text(Object content) throws Exception {
        if (!(content instanceof Multipart parts)) return String.valueOf(content);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < parts.getCount(); i++) all.append(text(parts.getBodyPart(i).getContent()));
        return all.toString();
    }
}
