package com.eldanix.calendar;

import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts once per test JVM the stand-ins the calendar jobs call: the SMS gateway and the Telegram
 * Bot API (ports of jobs/calendar.properties), and the chat tests' LiveKit server (events get their
 * call rooms from it).
 */
final class CalendarStubs {

    static final Properties P = load("/jobs/calendar.properties");
    static final int SMS_PORT = Integer.parseInt(P.getProperty("layers.test.calendar.sms-port"));
    static final int TELEGRAM_PORT = Integer.parseInt(P.getProperty("layers.test.calendar.telegram-port"));
    static final int FILES_PORT = Integer.parseInt(P.getProperty("layers.test.calendar.files-port"));
    static final String TELEGRAM_SECRET = P.getProperty("layers.reminders.telegram.webhook-secret");

    /** Key store (PKCS12, password {@code changeit}) of the ICS feed server's certificate for 127.0.0.1. */
    static final java.nio.file.Path FEED_KEYSTORE = CalendarFeedTls.KEYSTORE;

    static {
        String java = System.getProperty("java.home") + "/bin/java";
        start(List.of(java, "stubs/SmsGatewayStub.java", String.valueOf(SMS_PORT)), SMS_PORT);
        start(List.of(java, "stubs/TelegramBotApiStub.java", String.valueOf(TELEGRAM_PORT)), TELEGRAM_PORT);
        com.eldanix.chat.ChatStubs.init();
    }

    private static Properties load(String resource) {
        Properties p = new Properties();
        try (InputStream in = CalendarStubs.class.getResourceAsStream(resource)) {
            p.load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception no) {
            return false;
        }
    }

    private static void start(List<String> cmd, int port) {
        if (listening(port)) return;
        try {
            Process p = new ProcessBuilder(new ArrayList<>(cmd)).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 300 && !listening(port); i++) Thread.sleep(100);
            if (!listening(port)) throw new IllegalStateException("stand-in did not start: " + cmd);
        } catch (InterruptedException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void init() {
        // loading the class starts the stand-ins
    }

    /** GET (or DELETE with clear) of a stand-in's kept messages. */
    static String messages(int port, boolean clear) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/messages"));
        return HttpClient.newHttpClient().send(clear ? b.DELETE().build() : b.GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Subject and decoded text parts (attachments included) of a received mail. */
    static String mailText(jakarta.mail.Part msg) throws Exception {
        StringBuilder b = new StringBuilder();
        if (msg instanceof jakarta.mail.Message m) b.append(m.getSubject()).append('\n');
        Object content = msg.getContent();
        if (content instanceof jakarta.mail.Multipart mp) {
            for (int i = 0; i < mp.getCount(); i++) b.append(mailText(mp.getBodyPart(i))).append('\n');
        } else if (content instanceof InputStream in) {
            b.append(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } else {
            b.append(content);
        }
        return b.toString();
    }

    /** The user id (JWT subject) of an access token. */
    static String userId(String token) throws Exception {
        String payload = new String(java.util.Base64.getUrlDecoder().decode(token.split("\\.")[1]),
                java.nio.charset.StandardCharsets.UTF_8);
        return new com.fasterxml.jackson.databind.ObjectMapper().readTree(payload).path("sub").asText();
    }

    private CalendarStubs() {
    }
}
