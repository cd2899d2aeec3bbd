// Stand-in for the OAuth sign-in services Google, Yandex, VK, ESIA (Gosuslugi) and Sign in with Apple,
// for tests and local runs only. One port serves them all; nothing is remembered, every answer is
// computed from the request. The user who "signs in" is chosen by adding login_hint=<email> to the
// authorize URL the program redirects to (default user@example.com); the code, the access token and
// the profile are derived from that e-mail (code = "code-" + base64url(email), token = "tok-" + same).
// Point the program at it with settings such as
//   google.authorization-uri=http://127.0.0.1:<port>/google/authorize, google.token-uri=.../google/token,
//   google.user-info-uri=.../google/userinfo, yandex.authorization-uri=.../yandex/authorize,
//   yandex.token-uri=.../yandex/token, yandex.user-info-uri=.../yandex/info,
//   vk.oauth-uri=http://127.0.0.1:<port>/vk, vk.api-uri=http://127.0.0.1:<port>/vk,
//   esia.base-uri=http://127.0.0.1:<port>/esia, apple.base-uri=http://127.0.0.1:<port>/apple
// Routes:
//   GET  /{google,yandex}/authorize, /vk/authorize, /esia/aas/oauth2/ac -> 302 redirect_uri?code&state
//   GET  /apple/auth/authorize -> 200 HTML form that posts code, id_token, state to redirect_uri (form_post);
//        a nonce parameter is copied into the id_token, as Apple does (the native sign-in reads it from there)
//   POST /google/token, /yandex/token, /esia/aas/oauth2/te, /apple/auth/token; GET /vk/access_token
//   GET  /google/userinfo, /yandex/info (Bearer / OAuth header), /vk/method/users.get?access_token,
//        /esia/rs/prns/{oid}, /esia/rs/prns/{oid}/ctts; GET /apple/auth/keys (JWKS); POST /apple/auth/revoke
//   A code that is not "code-..." is refused with 400 invalid_grant.
// Apple id_tokens are RS256 JWTs (iss https://appleid.apple.com, aud = client_id) signed with a key made
// at start-up and published at /apple/auth/keys.
// Run: java stubs/OAuthProvidersStub.java <port>      (default 8099)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class OAuthProvidersStub {
    private static KeyPair appleKey;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        appleKey = g.generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OAuthProvidersStub::handle);
        server.start();
        System.out.println("OAuthProvidersStub on " + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.endsWith("/authorize") || path.equals("/esia/aas/oauth2/ac")) {
                String code = "code-" + b64(q.getOrDefault("login_hint", "user@example.com"));
                String state = q.getOrDefault("state", "");
                if (path.startsWith("/apple/")) {
                    String email = email(code);
                    String html = "<form method=post action=\"" + q.get("redirect_uri") + "\">"
                            + field("code", code) + field("state", state)
                            + field("id_token", appleIdToken(q.get("client_id"), email, q.get("nonce"))) + "</form>";
                    reply(ex, 200, "text/html", html);
                    return;
                }
                String target = q.get("redirect_uri") + (q.get("redirect_uri").contains("?") ? "&" : "?")
                        + "code=" + enc(code) + "&state=" + enc(state);
                ex.getResponseHeaders().set("Location", target);
                reply(ex, 302, "text/plain", "");
                return;
            }
            if (path.endsWith("/token") || path.equals("/vk/access_token") || path.equals("/esia/aas/oauth2/te")) {
                String code = q.getOrDefault("code", "");
                if (!code.startsWith("code-")) {
                    reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String email = email(code);
                String token = "tok-" + code.substring(5);
                if (path.startsWith("/vk/")) {
                    reply(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires_in\":86400,"
                            + "\"user_id\":" + id(email) + ",\"email\":\"" + email + "\"}");
                } else if (path.startsWith("/esia/")) {
                    String idToken = b64("{\"alg\":\"none\"}") + "." + b64("{\"sub\":" + id(email)
                            + ",\"iss\":\"esia-stub\"}") + ".";
                    reply(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"id_token\":\""
                            + idToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
                } else if (path.startsWith("/apple/")) {
                    reply(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"refresh_token\":\"r"
                            + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"id_token\":\""
                            + appleIdToken(q.get("client_id"), email, null) + "\"}");
                } else {
                    reply(ex, 200, "application/json", "{\"access_token\":\"" + token
                            + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
                }
                return;
            }
            if (path.equals("/apple/auth/keys")) {
                RSAPublicKey k = (RSAPublicKey) appleKey.getPublic();
                reply(ex, 200, "application/json", "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"stub\",\"use\":\"sig\","
                        + "\"alg\":\"RS256\",\"n\":\"" + b64(unsigned(k.getModulus())) + "\",\"e\":\""
                        + b64(unsigned(k.getPublicExponent())) + "\"}]}");
                return;
            }
            if (path.equals("/apple/auth/revoke")) {
                reply(ex, 200, "text/plain", "");
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null ? auth.substring(auth.indexOf(' ') + 1).trim() : q.getOrDefault("access_token", "");
            if (!token.startsWith("tok-")) {
                reply(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
                return;
            }
            String email = email(token);
            String name = email.substring(0, email.indexOf('@'));
            if (path.equals("/google/userinfo")) {
                reply(ex, 200, "application/json", "{\"sub\":\"" + id(email) + "\",\"email\":\"" + email
                        + "\",\"email_verified\":true,\"name\":\"" + name + " Google\",\"given_name\":\"" + name
                        + "\",\"family_name\":\"Google\",\"picture\":\"\"}");
            } else if (path.equals("/yandex/info")) {
                reply(ex, 200, "application/json", "{\"id\":\"" + id(email) + "\",\"login\":\"" + name
                        + "\",\"default_email\":\"" + email + "\",\"display_name\":\"" + name + " Yandex\","
                        + "\"first_name\":\"" + name + "\",\"last_name\":\"Yandex\",\"is_avatar_empty\":true}");
            } else if (path.equals("/vk/method/users.get")) {
                reply(ex, 200, "application/json", "{\"response\":[{\"id\":" + id(email) + ",\"first_name\":\""
                        + name + "\",\"last_name\":\"VK\",\"photo_200\":\"\"}]}");
            } else if (path.startsWith("/esia/rs/prns/") && path.endsWith("/ctts")) {
                reply(ex, 200, "application/json", "{\"elements\":[{\"type\":\"MBT\",\"value\":\"+70000000000\"},"
                        + "{\"type\":\"EML\",\"value\":\"" + email + "\"}]}");
            } else if (path.startsWith("/esia/rs/prns/")) {
                reply(ex, 200, "application/json", "{\"firstName\":\"" + name + "\",\"lastName\":\"Esia\","
                        + "\"snils\":\"000-000-000 00\"}");
            } else {
                reply(ex, 404, "application/json", "{\"error\":\"not_found\"}");
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** RS256 id_token as Sign in with Apple issues it. */
    private static String appleIdToken(String clientId, String email, String nonce) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String head = b64("{\"alg\":\"RS256\",\"kid\":\"stub\"}");
        String body = b64("{\"iss\":\"https://appleid.apple.com\",\"aud\":\"" + clientId + "\",\"sub\":\"apple-"
                + id(email) + "\",\"email\":\"" + email + "\",\"email_verified\":\"true\",\"iat\":" + now
                + ",\"exp\":" + (now + 600) + (nonce == null ? "" : ",\"nonce\":\"" + nonce + "\"") + "}");
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(appleKey.getPrivate());
        s.update((head + "." + body).getBytes(StandardCharsets.US_ASCII));
        return head + "." + body + "." + b64(s.sign());
    }

    private static String email(String codeOrToken) {
        return new String(Base64.getUrlDecoder().decode(codeOrToken.substring(codeOrToken.indexOf('-') + 1)),
                StandardCharsets.UTF_8);
    }

    /** A stable numeric id for an e-mail. */
    private static long id(String email) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
        return new BigInteger(1, java.util.Arrays.copyOf(h, 6)).longValue();
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static String b64(String s) {
        return b64(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String field(String name, String value) {
        return "<input type=hidden name=\"" + name + "\" value=\"" + value + "\">";
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, status == 302 ? -1 : bytes.length);
        if (status != 302) ex.getResponseBody().write(bytes);
        ex.close();
    }
}
