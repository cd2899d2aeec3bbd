package com.eldanix.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.eldanix.support.ServerJobTest;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base32;

/**
 * Helpers of the core job tests: the OAuth sign-in stand-in ({@code stubs/OAuthProvidersStub.java}) and the
 * ESIA certificate and Apple key files the settings in {@code jobs/core.properties} point at, started once;
 * reading the program's mail from GreenMail; form posts, cookies and TOTP codes as a user's browser and
 * authenticator app make them.
 */
abstract class CoreTestSupport extends ServerJobTest {

    protected static final Properties SETTINGS = new Properties();
    protected static final String STUB;

    static {
        try (var in = CoreTestSupport.class.getResourceAsStream("/jobs/core.properties")) {
            SETTINGS.load(in);
            String port = SETTINGS.getProperty("core.test.oauth-stub-port");
            STUB = "http://127.0.0.1:" + port;
            writeKeys();
            String javaBin = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            Process stub = new ProcessBuilder(javaBin, "stubs/OAuthProvidersStub.java", port).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            waitFor(STUB + "/apple/auth/keys");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ESIA signing certificate (PKCS#12, RSA) and the Sign in with Apple key (PKCS#8 EC P-256). */
    private static void writeKeys() throws Exception {
        Path p12 = Path.of(SETTINGS.getProperty("esia.cert-path"));
        if (!Files.exists(p12)) {
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Process k = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                    "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass",
                    SETTINGS.getProperty("esia.cert-password"), "-dname", "CN=esia-test", "-alias", "esia",
                    "-validity", "30").inheritIO().start();
            if (k.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        Path p8 = Path.of(SETTINGS.getProperty("apple.private-key-path"));
        if (!Files.exists(p8)) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            String pem = "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(g.generateKeyPair().getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            Files.writeString(p8, pem);
        }
    }

    private static void waitFor(String url) throws Exception {
        for (int i = 0; i < 120; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
                if (c.getResponseCode() == 200) return;
            } catch (IOException notYet) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("stand-in did not start: " + url);
    }

    protected static String email(String name) {
        return name.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Registers over HTTP and returns the whole answer (access and refresh tokens). */
    protected HttpResponse<String> register(String email, String password, String name) throws Exception {
        return call("POST", "/v1/register", null, Map.of("email", email, "password", password, "name", name));
    }

    /** The plain text of the newest letter to {@code to} whose subject contains {@code subject}; waits for the queue. */
    protected String mailTo(String to, String subject) throws Exception {
        long until = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < until) {
            MimeMessage[] all = MAIL.getReceivedMessagesForDomain(to);
            for (int i = all.length - 1; i >= 0; i--) {
                if (all[i].getSubject() != null && all[i].getSubject().contains(subject)) return text(all[i]);
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no letter '" + subject + "' to " + to);
    }

    protected int lettersTo(String to) {
        return MAIL.getReceivedMessagesForDomain(to).length;
    }

    private static String text(Part part) throws Exception {
        if (part.isMimeType("text/*")) return String.valueOf(part.getContent());
        if (part.getContent() instanceof Multipart mp) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart b = mp.getBodyPart(i);
                sb.append(text(b)).append('\n');
            }
            return sb.toString();
        }
        return "";
    }

    /** First match of group 1 of {@code regex} in {@code text}. */
    protected static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new AssertionError("'" + regex + "' not in: " + text);
        return m.group(1);
    }

    /** A browser: keeps cookies between requests, follows no redirects. */
    protected class Browser {
        final Map<String, String> cookies = new LinkedHashMap<>();

        HttpResponse<String> get(String urlOrPath) throws Exception {
            return send(HttpRequest.newBuilder(uri(urlOrPath)).GET());
        }

        HttpResponse<String> postForm(String urlOrPath, Map<String, String> form) throws Exception {
            return send(HttpRequest.newBuilder(uri(urlOrPath))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form(form))));
        }

        private URI uri(String urlOrPath) {
            return URI.create(urlOrPath.startsWith("http") ? urlOrPath : url(urlOrPath));
        }

        private HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
            if (!cookies.isEmpty()) {
                List<String> pairs = new ArrayList<>();
                cookies.forEach((k, v) -> pairs.add(k + "=" + v));
                b.header("Cookie", String.join("; ", pairs));
            }
            HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
            for (String c : r.headers().allValues("Set-Cookie")) {
                String pair = c.split(";", 2)[0];
                int eq = pair.indexOf('=');
                String name = pair.substring(0, eq).trim();
                String value = pair.substring(eq + 1).trim();
                if (value.isEmpty() || c.toLowerCase().contains("max-age=0")) cookies.remove(name);
                else cookies.put(name, value);
            }
            return r;
        }
    }

    /** A bodiless POST with a bearer token and a Cookie header, as a signed-in browser sends it. */
    protected HttpResponse<String> postWithCookie(String path, String token, String cookie) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url(path))).header("Authorization", "Bearer " + token)
                .header("Cookie", cookie).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    protected static String location(HttpResponse<?> r) {
        return r.headers().firstValue("Location").orElseThrow(() -> new AssertionError("no Location, status " + r.statusCode()));
    }

    /** The server's callback for a provider redirect to {@code redirect_uri?query}: same query, our server. */
    protected String callbackPath(String providerRedirect, String path) {
        return path + providerRedirect.substring(providerRedirect.indexOf('?'));
    }

    protected static Map<String, String> query(String url) {
        Map<String, String> m = new LinkedHashMap<>();
        String q = url.substring(url.indexOf('?') + 1);
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    protected static String form(Map<String, String> form) {
        List<String> pairs = new ArrayList<>();
        form.forEach((k, v) -> pairs.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return String.join("&", pairs);
    }

    /** The current code of an authenticator app for a Base32 secret (RFC 6238: SHA-1, 30 s, 6 digits). */
    protected static String totp(String base32Secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(base32Secret), "HmacSHA1"));
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(Instant.now().getEpochSecond() / 30).array());
        int o = h[h.length - 1] & 15;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", bin % 1_000_000);
    }
}
