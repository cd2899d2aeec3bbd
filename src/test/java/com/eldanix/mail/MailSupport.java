package com.eldanix.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import com.eldanix.support.ServerJobTest;

/**
 * Shared steps of the mail job tests. Users' own mailboxes speak implicit TLS only (the account
 * service refuses plain connections), so they live on a second GreenMail with SMTPS and IMAPS on
 * free ports; the surefire setting MAILBOX_SSL_TRUST=127.0.0.1 lets the connectors accept its
 * certificate.
 */
abstract class MailSupport extends ServerJobTest {

    /** The users' mail provider (SMTPS + IMAPS). */
    protected static final GreenMail PROVIDER;

    static {
        PROVIDER = new GreenMail(new ServerSetup[] {
                new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
                new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAPS)});
        PROVIDER.start();
        Runtime.getRuntime().addShutdownHook(new Thread(PROVIDER::stop));
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh address on the provider with this password. */
    protected static String mailUser(String name, String password) {
        String email = name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        PROVIDER.setUser(email, email, password);
        return email;
    }

    /** Puts a plain-text letter straight into the recipient's provider inbox. */
    protected static void deliver(String from, String to, String subject, String text) throws Exception {
        MimeMessage message = GreenMailUtil.createTextEmail(to, from, subject, text, PROVIDER.getSmtps().getServerSetup());
        PROVIDER.getManagers().getUserManager().getUserByEmail(to).deliver(message);
    }

    /** The connection form for a provider mailbox. */
    protected static Map<String, Object> connection(String email, String password) {
        Map<String, Object> form = new HashMap<>();
        form.put("email", email);
        form.put("displayName", email.substring(0, email.indexOf('-')));
        form.put("provider", "IMAP_SMTP");
        form.put("authType", "PASSWORD");
        form.put("username", email);
        form.put("credential", password);
        form.put("imapHost", "127.0.0.1");
        form.put("imapPort", PROVIDER.getImaps().getPort());
        form.put("imapTlsMode", "TLS");
        form.put("smtpHost", "127.0.0.1");
        form.put("smtpPort", PROVIDER.getSmtps().getPort());
        form.put("smtpTlsMode", "TLS");
        return form;
    }

    /** Connects the provider mailbox to the user's account and returns the account id. */
    protected String connect(String token, String email, String password) throws Exception {
        return ok(call("POST", "/v1/mailbox/accounts", token, connection(email, password))).path("accountId").asText();
    }

    /** Fetches the account's recent mail from the provider. */
    protected JsonNode sync(String token, String accountId) throws Exception {
        return ok(call("POST", "/v1/mailbox/accounts/" + accountId + "/sync", token,
                Map.of("since", "2000-01-01T00:00:00Z", "limit", 50)));
    }

    protected JsonNode ok(HttpResponse<String> r) throws Exception {
        if (r.statusCode() / 100 != 2) throw new AssertionError(r.statusCode() + " " + r.body());
        return r.body().isBlank() ? JSON.nullNode() : json(r);
    }

    /** Asserts an error answer with this status and code. */
    protected void refused(HttpResponse<String> r, int status, String code) throws Exception {
        assertEquals(status, r.statusCode(), r.body());
        assertEquals(code, json(r).path("code").asText(), r.body());
    }

    /** Waits for asynchronous work (the delivery queue ticks every few seconds). */
    protected static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (done.call()) return;
            Thread.sleep(200);
        }
        throw new AssertionError("not done in time");
    }

    /** Letters in this address's provider inbox. */
    protected static MimeMessage[] inbox(String email) throws Exception {
        var user = PROVIDER.getManagers().getUserManager().getUserByEmail(email);
        return PROVIDER.getManagers().getImapHostManager().getInbox(user).getMessages().stream()
                .map(com.icegreen.greenmail.store.StoredMessage::getMimeMessage).toArray(MimeMessage[]::new);
    }
    /** Registers with a fresh address and confirms it from the letter; returns {email, token}. */
    protected String[] confirmedUser(String name) throws Exception {
        String email = name.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String token = ok(call("POST", "/v1/register", null,
                Map.of("email", email, "password", "Secret#Pass123", "name", name))).path("accessToken").asText();
        String uuid = find(letterTo(email, "/v1/confirm?uuid="), "/v1/confirm\\?uuid=([0-9a-f-]{36})");
        assertEquals(200, call("GET", "/v1/confirm?uuid=" + uuid, null, null).statusCode());
        return new String[] {email, token};
    }

    /** The text of the newest letter the program sent to this address that contains the marker. */
    protected static String letterTo(String to, String marker) throws Exception {
        for (int i = 0; i < 300; i++) {
            MimeMessage[] all = MAIL.getReceivedMessagesForDomain(to);
            for (int j = all.length - 1; j >= 0; j--) {
                String text = text(all[j].getContent());
                if (text.contains(marker)) return text;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no letter with " + marker + " to " + to);
    }

    private static String text(Object content) throws Exception {
        if (content instanceof jakarta.mail.Multipart multipart) {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) all.append(text(multipart.getBodyPart(i).getContent()));
            return all.toString();
        }
        return content instanceof String s ? s : "";
    }

    protected static String find(String text, String regex) {
        var m = java.util.regex.Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new AssertionError("'" + regex + "' not in: " + text);
        return m.group(1);
    }
}
