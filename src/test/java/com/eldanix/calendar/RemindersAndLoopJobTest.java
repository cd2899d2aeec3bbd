/*
 * Checks reminder sign-ups and the e-mail-a-file loop through the program's public API, reading
 * the letters it sends from the shared mail server MAIL. When the class loads it starts a plain
 * HTTP file server on FILES_PORT that returns FILE for every path under /files/calc/, the source
 * the loop is expected to attach from. The e-mail reminder test pulls the confirm token out of the
 * letter and posts it back as a form; the Telegram test posts a bot update to the webhook with a
 * wrong and then the configured secret header.
 */
package com.eldanix.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Reminders by e-mail and Telegram, the Telegram webhook, and the e-mail-a-file loop. */
class RemindersAndLoopJobTest extends ServerJobTest {

    /**
     * Fixed bytes returned for every file path; only the attachment's file name is checked.
     */
    static final byte[] FILE = "PK-fake-xlsx-bytes".getBytes();

    static {
        CalendarStubs.init();
        try {
            // the calculator's file store the loop fetches files from
            HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", CalendarStubs.FILES_PORT), 0);
            // HttpServer matches contexts by path prefix, so /files/calc/tax/report.xlsx and any
            // other path under /files/calc/ get the same bytes.
            files.createContext("/files/calc/", ex -> {
                ex.sendResponseHeaders(200, FILE.length);
                ex.getResponseBody().write(FILE);
                ex.close();
            });
            files.start();
        } catch (java.io.IOException e) {
            // Failing to bind the port fails class initialisation, and with it every test of this
            // class.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Today's UTC date moved by days, in ISO form; for example inDays(-3) gives a date three days
     * past, used to provoke ERR_REMINDER_DATES.
     */
    private static String inDays(int days) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(days).toString();
    }

    /**
     * Polls up to 120 times at 500 ms, about 60 seconds, and returns the newest letter for the
     * address, since sending happens after the request is answered.
     */
    private MimeMessage waitForMail(String to) throws Exception {
        for (int i = 0; i < 120; i++) {
            MimeMessage[] got = MAIL.getReceivedMessagesForDomain(to);
            if (got.length > 0) return got[got.length - 1];
            Thread.sleep(500);
        }
        throw new AssertionError("no mail to " + to);
    }

    /**
     * Posts t as a url-encoded form field without escaping; the tokens used here contain only
     * letters, digits, '-' and '_', which need none.
     */
    private HttpResponse<String> form(String path, String t) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url(path)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("t=" + t)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void publicEmailReminderIsConfirmedFromTheLetter() throws Exception {
        // A random address per run keeps letters from other runs or tests from matching.
        String email = "remind-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        HttpResponse<String> created = call("POST", "/v1/public/reminders", null, Map.of("email", email,
                "url", "https://example.com/tax", "title", "Pay the tax", "steps", List.of(Map.of("date", inDays(2)))));
        // 202: the reminder waits for confirmation from the letter.
        assertEquals(202, created.statusCode(), created.body());
        String letter = CalendarStubs.mailText(waitForMail(email));
        // The token is the run of letters, digits, '_' and '-' after t= in the confirm link.
        Matcher m = Pattern.compile("/v1/public/reminders/confirm\\?t=([A-Za-z0-9_-]+)").matcher(letter);
        assertTrue(m.find(), letter);
        String token = m.group(1);
        HttpResponse<String> page = call("GET", "/v1/public/reminders/confirm?t=" + token, null, null);
        assertEquals(200, page.statusCode());
        // GET only shows a form; the reminder is confirmed by the POST that follows.
        assertTrue(page.body().contains("<form"), page.body());
        HttpResponse<String> confirmed = form("/v1/public/reminders/confirm", token);
        assertEquals(200, confirmed.statusCode(), confirmed.body());
        // a link that was never sent is refused
        HttpResponse<String> unknown = form("/v1/public/reminders/confirm", "not-a-real-token");
        assertTrue(unknown.statusCode() >= 400, unknown.statusCode() + " " + unknown.body());

        HttpResponse<String> badDates = call("POST", "/v1/public/reminders", null, Map.of("email", email,
                "url", "https://example.com/tax", "title", "Late", "steps", List.of(Map.of("date", inDays(-3)))));
        // Only the error code is checked, not the status of this reply.
        assertEquals("ERR_REMINDER_DATES", json(badDates).path("code").asText());
    }

    @Test
    void telegramReminderIsBoundThroughTheBotWebhook() throws Exception {
        HttpResponse<String> created = call("POST", "/v1/public/reminders", null, Map.of("channel", "telegram",
                "url", "https://example.com/doc", "title", "Renew passport", "steps", List.of(Map.of("date", inDays(3)))));
        // A Telegram reminder needs no address and answers 201 with a bot link carrying a start
        // parameter.
        assertEquals(201, created.statusCode(), created.body());
        String link = json(created).path("telegram").asText();
        // Skips the six characters of "start=", so a link ending in start=abc gives abc.
        String start = link.substring(link.indexOf("start=") + 6);
        // A private-chat bot update whose text is "/start" plus that value, from chat 4242.
        String update = "{\"update_id\":1,\"message\":{\"message_id\":5,\"chat\":{\"id\":4242,\"type\":\"private\"},"
                + "\"from\":{\"id\":4242,\"language_code\":\"en\"},\"text\":\"/start " + start + "\"}}";

        HttpResponse<String> forged = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/public/telegram/webhook")))
                .header("Content-Type", "application/json").header("X-Telegram-Bot-Api-Secret-Token", "wrong")
                .POST(HttpRequest.BodyPublishers.ofString(update)).build(), HttpResponse.BodyHandlers.ofString());
        // A secret header that differs from the configured one is refused with 401.
        assertEquals(401, forged.statusCode());
        HttpResponse<String> bound = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/public/telegram/webhook")))
                .header("Content-Type", "application/json").header("X-Telegram-Bot-Api-Secret-Token", CalendarStubs.TELEGRAM_SECRET)
                .POST(HttpRequest.BodyPublishers.ofString(update)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, bound.statusCode());
        JsonNode reply = json(bound);
        // The answer is returned in the webhook response itself as a sendMessage call to the same
        // chat, and its text mentions /stop.
        assertEquals("sendMessage", reply.path("method").asText());
        assertEquals(4242, reply.path("chat_id").asLong());
        assertTrue(reply.path("text").asText().contains("/stop"), reply.toString());
    }

    @Test
    void accountReminderUsesTheAccountAddress() throws Exception {
        String ann = signUp("Reminder");
        HttpResponse<String> r = call("POST", "/v1/reminders", ann, Map.of("email", "someone-else@example.org",
                "url", "https://example.com/x", "title", "Renew", "steps", List.of(Map.of("date", inDays(4)))));
        // Either 201 or 202 passes; the test does not depend on which.
        assertTrue(r.statusCode() == 201 || r.statusCode() == 202, r.body());
        // Checked at once, without waiting, that nothing went to the address given in the body.
        assertEquals(0, MAIL.getReceivedMessagesForDomain("someone-else@example.org").length);
        // Without a token the account reminder route refuses with 401 or 403.
        int anonymous = call("POST", "/v1/reminders", null, Map.of("title", "x")).statusCode();
        assertTrue(anonymous == 401 || anonymous == 403, String.valueOf(anonymous));
    }

    @Test
    void loopMailsTheCalculatorFileAsAnAttachment() throws Exception {
        String email = "loop-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        HttpResponse<String> sent = call("POST", "/v1/public/loop/email-file", null, Map.of("email", email,
                "surface", "calc", "title", "Tax report", "file", Map.of("calc", "/files/calc/tax/report.xlsx")));
        assertEquals(202, sent.statusCode(), sent.body());
        MimeMessage letter = waitForMail(email);
        // The cast assumes a multipart letter; a single-part letter would fail the test here with
        // a ClassCastException.
        Multipart parts = (Multipart) letter.getContent();
        boolean attached = false;
        for (int i = 0; i < parts.getCount(); i++) {
            // The attachment is expected to carry the last segment of the file path as its name.
            if ("report.xlsx".equals(parts.getBodyPart(i).getFileName())) attached = true;
        }
        assertTrue(attached, GreenMailUtil.getWholeMessage(letter));

        HttpResponse<String> noFile = call("POST", "/v1/public/loop/email-file", null, Map.of("email", email,
                "surface", "calc", "title", "Tax report", "file", Map.of("calc", "/etc/passwd")));
        // A path outside /files/calc/ is refused with ERR_LOOP_FILE.
        assertEquals("ERR_LOOP_FILE", json(noFile).path("code").asText());
        HttpResponse<String> badMail = call("POST", "/v1/public/loop/email-file", null, Map.of("email", "nobody",
                "surface", "calc", "title", "Tax report", "file", Map.of("calc", "/files/calc/tax/report.xlsx")));
        // An e-mail value without a domain is refused with ERR_EMAIL.
        assertEquals("ERR_EMAIL", json(badMail).path("code").asText());
    }
}
