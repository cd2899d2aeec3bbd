/*
 * Relays the remote server's sync event stream into a local output stream and reconnects with
 * growing delays. Each round of pipe's loop reads the stored auth record for the normalized server
 * URL and opens a GET to /v1/sync/stream with the bearer token and a device id. Every remote line
 * is copied to the client as it arrives; the lines are parsed only to log finished events. A
 * missing token or an HTTP error status ends the relay after one "error" event. A stream end or a
 * remote I/O error waits and reconnects, while a failed client write or an interrupt ends the
 * relay.
 */
package com.eldanix.desktop;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Profile("desktop")
@Service
@RequiredArgsConstructor
public class DesktopUxSseProxyService {

    private final AuthDataService authDataService;
    private final DeviceIdResolver deviceIdResolver;
    private final LoggingService loggingService;

    /**
     * Blocks the calling thread. It returns when a client write fails, the token is missing, the
     * remote answers with an error status, an exception message shows the client is gone, or the
     * sleep is interrupted.
     */
    public void pipe(String serverUrl, OutputStream out) throws IOException {
        String base = normalize(serverUrl);
        // This is the delay before the next reconnect. It grows by a factor of 1.7 after each
        // round and resets to 1 s on a successful connect.
        long backoffMs = 1000L;

        while (true) {
            HttpURLConnection con = null;
            try {
                // Всегда (пере)читаем авторизационную запись при каждом подключении
                Optional<AuthData> optionalAuthData = authDataService.getAuthData(base);
                AuthData a = optionalAuthData.orElse(null);

                if (a == null || a.getToken() == null || a.getToken().isBlank()) {
                    String msg = "No authData/token for serverUrl=" + base;
                    safeWriteSseOrStop(out, "error", msg);
                    return;
                }

                String token = a.getToken();
                UUID deviceId = deviceIdResolver.resolve(null);

                // The base has no trailing slash after normalize, so appending the path leaves a
                // single separator.
                String url = UriComponentsBuilder.fromUriString(base)
                        .path("/v1/sync/stream")
                        .queryParam("deviceId", deviceId.toString())
                        .build()
                        .toUriString();

                con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestProperty("Accept", "text/event-stream");
                con.setRequestProperty("Authorization", "Bearer " + token);
                // A 10 s connect timeout bounds each attempt. A read timeout of 0 means no limit,
                // so a quiet but open stream is never cut on this side.
                con.setConnectTimeout(10_000);
                con.setReadTimeout(0);

                int code = con.getResponseCode();
                // Any status of 400 or more stops the relay without a retry, after one error event
                // that carries the remote body. If there is no error stream, the message is just
                // "HTTP <code>".
                if (code >= 400) {
                    String body;
                    try (InputStream err = con.getErrorStream()) {
                        body = (err == null)
                                ? ("HTTP " + code)
                                : new String(err.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    String msg = "Remote SSE failed: HTTP " + code + " body=" + body;
                    safeWriteSseOrStop(out, "error", msg);
                    return;
                }

                // Reached only after a status below 400, so the next disconnect waits 1 s again.
                backoffMs = 1000L;
                loggingService.logInfo("[SSE-PROXY] connected remote=" + base + " url=" + url);

                try (InputStream in = con.getInputStream();
                     BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {

                    String eventType = null;
                    StringBuilder dataBuf = new StringBuilder();

                    String line;
                    // Each line is forwarded before it is parsed, so the logging never changes or
                    // holds back what the client receives.
                    while ((line = br.readLine()) != null) {
                        // Прозрачно пересылаем строку в клиентский поток. Любая ошибка => клиент ушёл.
                        if (!safeForwardLineOrStop(out, line)) {
                            loggingService.logInfo("[SSE-PROXY] client disconnected (write failed) -> stop");
                            return;
                        }

                        // Попутно парсим для логов
                        if (line.isEmpty()) {
                            // A blank line ends an SSE event. The gathered data and type are
                            // logged, using "message" when no event field came, and both are
                            // cleared for the next event. A blank line with nothing gathered is
                            // forwarded but not logged.
                            if (dataBuf.length() > 0 || eventType != null) {
                                String data = dataBuf.toString().trim();
                                String type = (eventType == null || eventType.isBlank())
                                        ? "message"
                                        : eventType.trim();

                                String shortData = shorten(data, 800);
                                loggingService.logInfo("[SSE-IN] type=" + type + " data=" + shortData);

                                eventType = null;
                                dataBuf.setLength(0);
                            }
                            continue;
                        }

                        if (line.startsWith(":")) {
                            // комментарий/keep-alive - уже переслали
                            continue;
                        }

                        if (line.startsWith("event:")) {
                            eventType = line.substring("event:".length()).trim();
                            continue;
                        }

                        // Several data lines in one event are joined with '\n'. Other fields, such
                        // as id or retry, are forwarded but not parsed.
                        if (line.startsWith("data:")) {
                            String part = line.substring("data:".length());
                            if (!dataBuf.isEmpty()) dataBuf.append('\n');
                            dataBuf.append(part);
                        }
                    }
                }

                // Reached when the remote closes the stream normally; after the finally block the
                // loop sleeps and reconnects.
                loggingService.logInfo("[SSE-PROXY] remote stream ended, reconnecting…");

            } catch (IOException e) {
                String msg = safeShort(e.getMessage());
                // Client writes catch their own errors, so an I/O error here comes from the remote
                // and leads to a retry.
                loggingService.logInfo("[SSE-PROXY] io: " + msg + " (reconnect in " + backoffMs + "ms)");
                // The error is also sent as an SSE comment, which clients ignore. If that write
                // fails, the client is gone and the relay stops.
                if (!safeForwardCommentOrStop(out, ": io " + msg)) {
                    return;
                }
            } catch (Exception e) {
                String msg = safeShort(e.getMessage());
                // A client disconnect is recognized only by these message texts; a match stops the
                // relay without logging a stack trace.
                if (isClientGone(msg)) {
                    loggingService.logInfo("[SSE-PROXY] client disconnected -> stop. err=" + msg);
                    return;
                }
                loggingService.logException(e);
                if (!safeForwardCommentOrStop(out, ": err " + msg)) {
                    return;
                }
            } finally {
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception ignore) {
                    }
                }
            }

            try {
                Thread.sleep(backoffMs);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
            // The cast truncates, so the delays run 1000, 1700, 2890, 4913, 8352, 14198 and 24136
            // ms. The next value, 41031, is capped at 30000.
            backoffMs = Math.min(30_000L, (long) (backoffMs * 1.7));
        }
    }

    /**
     * Adds "\n" because readLine strips line endings, and flushes each line so the client gets it
     * at once. A false return means the client is gone.
     */
    private boolean safeForwardLineOrStop(OutputStream out, String line) {
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException ignore) {
            return false;
        }
    }

    /**
     * The extra blank line closes the comment as a separate SSE block.
     */
    private boolean safeForwardCommentOrStop(OutputStream out, String commentLine) {
        try {
            out.write((commentLine + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException ignore) {
            return false;
        }
    }

    /**
     * Writes one event whose data is the message as a JSON string. Write errors are swallowed, and
     * both callers return right after the call anyway.
     */
    private void safeWriteSseOrStop(OutputStream out, String event, String message) throws IOException {
        try {
            String payload =
                    "event: " + (event == null ? "message" : event) + "\n" +
                            "data: " + jsonEscape(message) + "\n\n";
            out.write(payload.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignore) {
            // клиент ушёл - молча выходим
        }
    }

    private static boolean isClientGone(String msg) {
        if (msg == null) return false;
        return msg.contains("Broken pipe")
                || msg.contains("Connection reset")
                || msg.contains("Response not usable");
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. For example, a"b becomes "a\"b", including the surrounding quotes; null gives "".
     */
    private static String jsonEscape(String s) {
        if (s == null) return "\"\"";
        String x = s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        return "\"" + x + "\"";
    }

    /**
     * Newlines become spaces so the text stays on one log line and cannot end the SSE comment line
     * it is put in. Null or blank input gives "unknown", and longer text is cut to 160 characters.
     */
    private static String safeShort(String s) {
        if (s == null || s.isBlank()) return "unknown";
        s = s.replace("\n", " ").replace("\r", " ").trim();
        if (s.length() > 160) s = s.substring(0, 160);
        return s;
    }

    /**
     * Cuts logged data to max characters after trimming and marks cut text with "…".
     */
    private static String shorten(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        return s.length() <= max ? s : (s.substring(0, max) + "…");
    }

    /**
     * Null becomes "", and all trailing slashes are removed so the base joins cleanly with the
     * path.
     */
    private static String normalize(String s) {
        s = (s == null) ? "" : s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
