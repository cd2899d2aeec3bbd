/*
 * Runs end-to-end checks of hosted mailboxes on the node's domain against the running server. A
 * static block first writes the admin API token file and launches the admin API stub. It also
 * starts an in-process GreenMail pair for IMAPS and plain SMTP, then an SMTP STARTTLS front as a
 * child Java process, all on ports read from jobs/mail.properties. The first test creates a
 * mailbox and follows it into the account list, the admin API, the profile and the single-use
 * recovery confirmation. The second shows that nick registration needs a solved proof-of-work
 * challenge, spends it on any attempt and logs each refusal for the operator.
 */
package com.eldanix.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.Test;

/**
 * Job mail-hosting: a mailbox on the node's domain, created in Mailu (its admin API stand-in,
 * stubs/MailuAdminStub.java) and connected to the person's mail, and the nick registration's checks.
 * The stand-ins and the hosted mail server start once, on the ports of jobs/mail.properties.
 */
class MailHostingJobTest extends MailSupport {

    /**
     * Port of the admin API stub, set once in the static block; the first test uses it to ask the
     * stub directly whether the user exists.
     */
    private static final int MAILU_PORT;

    static {
        Properties p = new Properties();
        try (InputStream in = MailHostingJobTest.class.getResourceAsStream("/jobs/mail.properties")) {
            p.load(in);
            // The path is the mail-hosting token-file property, and the same literal is sent as
            // the bearer token when the test queries the stub, so the two values must stay equal.
            Files.writeString(Path.of(p.getProperty("layers.mail-hosting.mailu-api-token-file")), "mailu-test-token");
            MAILU_PORT = Integer.parseInt(p.getProperty("layers.test.mail.mailu-port"));
            // Starts the stub as a separate JVM from the current java.home in single-file source
            // mode, with its port as the only argument; the relative script path resolves against
            // the working directory, and inheritIO routes its output to the test log.
            Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MailuAdminStub.java",
                    String.valueOf(MAILU_PORT)).inheritIO().start();
            // The child process outlives nothing but this hook, which destroys it when the test
            // JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            // Blocks until the stub accepts connections, so the first request does not race its
            // startup.
            waitFor(MAILU_PORT);
            // Mailu's own IMAP and SMTP: they know the password Mailu was given, which GreenMail does not,
            // so it takes any.
            int smtp = Integer.parseInt(p.getProperty("layers.test.mail.hosted-smtp-port"));
            // The IMAPS listener uses the mail-hosting IMAP port itself, while plain SMTP gets a
            // separate test port that is handed to the STARTTLS process below as its second
            // argument.
            GreenMail hosted = new GreenMail(new ServerSetup[] {
                    new ServerSetup(Integer.parseInt(p.getProperty("layers.mail-hosting.imap-port")), "127.0.0.1",
                            ServerSetup.PROTOCOL_IMAPS),
                    new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)})
                    .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            hosted.start();
            Runtime.getRuntime().addShutdownHook(new Thread(hosted::stop));
            // The mail-hosting SMTP port belongs to the STARTTLS process, not to GreenMail; the
            // process is given this port and the plain SMTP port.
            int front = Integer.parseInt(p.getProperty("layers.mail-hosting.smtp-port"));
            Process tls = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmtpStartTlsStub.java",
                    String.valueOf(front), String.valueOf(smtp)).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(tls::destroy));
            waitFor(front);
        } catch (Exception e) {
            // Wrapping any setup failure makes class initialization fail, so no test in this class
            // runs against a half-started setup.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Readiness probe: a successful connect is closed at once by try-with-resources and the method
     * returns.
     */
    private static void waitFor(int port) throws InterruptedException {
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                // With a 100 ms sleep after each refused connect, the 302nd failure (i = 301)
                // throws, about 30 s after the first try.
                if (i > 300) throw new IllegalStateException("stand-in on port " + port + " did not start");
                Thread.sleep(100);
            }
        }
    }

    @Test
    void hostedMailboxIsCreatedInMailuAndNicksAreChecked() throws Exception {
        // The domain must be hosted.test, because the expected address below is built from it.
        JsonNode config = ok(call("GET", "/v1/register/mailbox/config", null, null));
        assertEquals("hosted.test", config.path("domain").asText());
        // A random six-character suffix keeps the nick unused across runs, since a created mailbox
        // keeps its nick taken.
        String nick = "nora." + java.util.UUID.randomUUID().toString().substring(0, 6);
        assertTrue(ok(call("GET", "/v1/register/mailbox/check?nick=" + nick, null, null)).path("available").asBoolean());
        // A reserved nick is answered with a code rather than with available=false.
        assertEquals("NICK_RESERVED", ok(call("GET", "/v1/register/mailbox/check?nick=postmaster", null, null))
                .path("code").asText());

        String email = "nora-" + java.util.UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // The account email registered here is the one the created mailbox must report as its
        // recovery address.
        String token = ok(call("POST", "/v1/register", null, Map.of("email", email, "password", "Secret#Pass123",
                "name", "Nora"))).path("accessToken").asText();
        JsonNode created = ok(call("POST", "/v1/mail-hosting/mailbox", token, Map.of("nick", nick))).path("mailbox");
        String address = nick + "@hosted.test";
        assertEquals(address, created.path("address").asText());
        // Made in Mailu, then connected as the person's mailbox over IMAPS and SMTP with STARTTLS.
        assertEquals("READY", created.path("status").asText(), created.toString());
        // Takes the first account, which is the hosted mailbox itself, as the email and id checks
        // that follow confirm.
        JsonNode account = ok(call("GET", "/v1/mailbox/accounts", token, null)).get(0);
        assertEquals(address, account.path("email").asText());
        assertEquals(created.path("mailboxAccountId").asText(), account.path("accountId").asText());
        // Asks the admin API stub directly, bypassing the server, so the 200 proves the user
        // really exists there.
        HttpResponse<String> inMailu = HTTP.send(HttpRequest.newBuilder(URI.create(
                        "http://127.0.0.1:" + MAILU_PORT + "/api/v1/user/" + address))
                .header("Authorization", "Bearer mailu-test-token").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, inMailu.statusCode(), inMailu.body());
        assertEquals(address, ok(call("GET", "/v1/mail-hosting/me", token, null)).path("mailbox").path("address").asText());
        // The account's address is the recovery address; its link confirms it, once.
        assertEquals(email, created.path("recoveryEmail").asText());
        // The resend produces a fresh letter; letterTo returns the newest one containing the
        // marker, and find captures the URL-safe token after it.
        ok(call("POST", "/v1/mail-hosting/recovery/resend", token, null));
        String link = find(letterTo(email, "recovery/verify?token="), "recovery/verify\\?token=([A-Za-z0-9_-]+)");
        // verify returns the page body whatever the status, so confirmation is judged by the
        // heading alone.
        assertTrue(verify(link).contains("<h1>Запасная почта подтверждена"));
        assertTrue(ok(call("GET", "/v1/mail-hosting/me", token, null)).path("mailbox").path("recoveryEmailConfirmed").asBoolean());
        // The same token a second time must not show the confirmation heading, so the link works
        // only once.
        assertTrue(!verify(link).contains("<h1>Запасная почта подтверждена"));
        // One hosted mailbox per person, and a taken nick stays taken.
        assertEquals(409, call("POST", "/v1/mail-hosting/mailbox", token, Map.of("nick", nick + "x")).statusCode());
        // After creation the nick reports available=false.
        assertEquals(false, ok(call("GET", "/v1/register/mailbox/check?nick=" + nick, null, null)).path("available").asBoolean());
    }

    @Test
    void nickRegistrationWantsASolvedChallengeOnceAndIsLogged() throws Exception {
        // Fresh random nick, so the log assertion below matches only this run's rows.
        String nick = "olaf." + java.util.UUID.randomUUID().toString().substring(0, 6);
        // A mutable copy, because the form is changed with put between attempts and Map.of is
        // immutable.
        Map<String, Object> form = new HashMap<>(Map.of("nick", nick,
                "name", "Olaf", "password", "Secret#Pass123", "recoveryEmail", "olaf@example.com"));
        // json rather than ok, because refusals come with error statuses and ok would throw.
        assertEquals("CAPTCHA_REQUIRED", json(call("POST", "/v1/register/mailbox", null, form)).path("code").asText());
        // A base64 JSON object holding only the algorithm has no challenge, salt, number or
        // signature, so it fails verification.
        form.put("captcha", Base64.getEncoder().encodeToString("{\"algorithm\":\"SHA-256\"}".getBytes()));
        assertEquals("CAPTCHA_INVALID", json(call("POST", "/v1/register/mailbox", null, form)).path("code").asText());

        form.put("captcha", solve(ok(call("GET", "/v1/register/mailbox/challenge", null, null))));
        // With a valid solution, the refusal here can only come from the reserved nick.
        form.put("nick", "admin");
        HttpResponse<String> reserved = call("POST", "/v1/register/mailbox", null, form);
        assertEquals("NICK_RESERVED", json(reserved).path("code").asText(), reserved.body());
        // A solved challenge is spent even when the registration is refused for another reason.
        form.put("nick", nick);
        // Resubmits the same solution under a legal nick; it is now refused as invalid because the
        // reserved-nick attempt spent it.
        assertEquals("CAPTCHA_INVALID", json(call("POST", "/v1/register/mailbox", null, form)).path("code").asText());

        // The operator's registrations log keeps every refusal, with its reason.
        HttpResponse<String> login = call("POST", "/data/auth/admin/login?username=admin&password="
                + java.net.URLEncoder.encode("OpAdmin#Pass1", StandardCharsets.UTF_8) + "&bearer=true", null, null);
        // The admin login with bearer=true answers with a token used as the operator's bearer
        // below.
        String operator = json(login).path("token").asText();
        JsonNode log = ok(call("GET", "/data/auth/admin/api/mail-hosting/registrations?limit=100", operator, null));
        String rows = log.toString();
        assertTrue(rows.contains("\"nick\":\"" + nick + "\""), rows);
        // A substring check on the serialized rows, so it depends on outcome being written
        // immediately before reason in each row.
        assertTrue(rows.contains("\"outcome\":\"CAPTCHA_FAILED\",\"reason\":\"CAPTCHA_REQUIRED\""), rows);
        // A freshly signed-up ordinary user must get an error status from the operator log.
        assertTrue(call("GET", "/data/auth/admin/api/mail-hosting/registrations", signUp("Snoop"), null).statusCode() >= 400);
    }

    /**
     * Posts the token as a form field and returns the page body without checking the status.
     */
    private String verify(String token) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/register/mailbox/recovery/verify")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("token=" + token)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Solves the ALTCHA proof-of-work challenge as the sign-up page does. */
    private static String solve(JsonNode c) throws Exception {
        // Brute-forces the counter from 0 through maxnumber inclusive: each try hashes salt
        // followed by the decimal counter (salt "ab" with n = 12 hashes "ab12") and compares it
        // with challenge.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (long n = 0; n <= c.path("maxnumber").asLong(); n++) {
            // HexFormat.of() formats lowercase hex, so the comparison assumes the challenge is
            // lowercase as well.
            String hash = HexFormat.of().formatHex(sha.digest((c.path("salt").asText() + n).getBytes(StandardCharsets.UTF_8)));
            if (hash.equals(c.path("challenge").asText())) {
                // The answer echoes the challenge's algorithm, salt and signature with the found
                // number, as JSON that is then base64-encoded for the captcha field.
                String solved = JSON.writeValueAsString(Map.of("algorithm", c.path("algorithm").asText(),
                        "challenge", hash, "number", n, "salt", c.path("salt").asText(),
                        "signature", c.path("signature").asText()));
                return Base64.getEncoder().encodeToString(solved.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reached only when no counter up to maxnumber produces the challenge hash.
        throw new AssertionError("unsolvable challenge");
    }
}
