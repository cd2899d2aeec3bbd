// Stand-in for Zoho (accounts server and CRM API) behind Sign for Zoho CRM (layers.zoho-sign.*),
// for tests and local runs only. Point layers.zoho-sign.zoho-accounts at http://127.0.0.1:<port>
// and allow it with layers.zoho-sign.hosts-regex=^http://127\.0\.0\.1:<port>$ (the API domain it
// returns is the same address). Tokens are its own: codes, access and refresh tokens are
// HMAC-SHA256 signed with a key made at start and verified on every call.
//   GET  /oauth/v2/auth?client_id&redirect_uri&state  -> 302 to redirect_uri?code&state&accounts-server
//        (consent is given at once)
//   POST /oauth/v2/token  grant_type=authorization_code|refresh_token (client_id/client_secret as
//        started) -> {access_token, refresh_token, expires_in: 3600, api_domain}
//   POST /oauth/v2/token/revoke  token=<refresh> -> {status: success}; the token stops working
//   CRM (Authorization: Zoho-oauthtoken <access>), one org with one seeded deal 1000, its contact
//   2000 and a PDF attachment 3000:
//   GET  /crm/v2/org, /crm/v2/Deals/{id}, /crm/v2/Contacts/{id}, /crm/v2/Deals/{id}/Attachments,
//        /crm/v2/Deals/{id}/Attachments/{att} (the file)
//   POST /crm/v2/Deals/{id}/Attachments (multipart "file"), /crm/v2/Deals/{id}/Notes;
//   PUT  /crm/v2/Deals {data:[{id, field: value}]} -> stored and listed on GET /crm/v2/Deals/{id}
// Run: java stubs/ZohoStub.java [port] [client_id] [client_secret]   (default 8098 zoho-client zoho-secret)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ZohoStub {

    private static final byte[] KEY = new byte[32];
    private static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, String> FILE_NAMES = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> DEAL_FILES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> DEAL_FIELDS = new ConcurrentHashMap<>();
    private static final List<String> NOTES = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(5000);
    private static String base;
    private static String clientId;
    private static String clientSecret;

    public static void main(String[] args) throws IOException {
        new SecureRandom().nextBytes(KEY);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8098;
        clientId = args.length > 1 ? args[1] : "zoho-client";
        clientSecret = args.length > 2 ? args[2] : "zoho-secret";
        base = "http://127.0.0.1:" + port;
        FILES.put("3000", pdf("Contract for deal 1000"));
        FILE_NAMES.put("3000", "Contract.pdf");
        DEAL_FILES.put("1000", new ArrayList<>(List.of("3000")));
        DEAL_FIELDS.put("1000", new LinkedHashMap<>(Map.of("Deal_Name", "Stub deal")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ZohoStub::handle);
        server.start();
        System.out.println("ZohoStub on " + base);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/oauth/")) {
                oauth(ex, method, path, raw);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Zoho-oauthtoken ") ? auth.substring(16).trim() : null;
            if (token == null || !valid(token, "access")) {
                json(ex, 401, "{\"code\":\"INVALID_TOKEN\",\"status\":\"error\"}");
                return;
            }
            crm(ex, method, path, raw);
        } catch (RuntimeException e) {
            json(ex, 500, "{\"code\":\"INTERNAL_ERROR\",\"message\":" + q(e.toString()) + "}");
        }
    }

    private static void oauth(HttpExchange ex, String method, String path, byte[] raw) throws IOException {
        if (method.equals("GET") && path.equals("/oauth/v2/auth")) {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if (!clientId.equals(p.get("client_id")) || p.get("redirect_uri") == null) {
                json(ex, 400, "{\"error\":\"invalid_client\"}");
                return;
            }
            String code = issue("code", 120);
            String to = p.get("redirect_uri") + (p.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + enc(code)
                    + "&state=" + enc(p.getOrDefault("state", "")) + "&accounts-server=" + enc(base);
            ex.getResponseHeaders().set("Location", to);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        Map<String, String> f = form(new String(raw, StandardCharsets.UTF_8));
        if (method.equals("POST") && path.equals("/oauth/v2/token/revoke")) {
            if (f.get("token") != null) REVOKED.add(f.get("token"));
            json(ex, 200, "{\"status\":\"success\"}");
            return;
        }
        if (method.equals("POST") && path.equals("/oauth/v2/token")) {
            if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret"))) {
                json(ex, 200, "{\"error\":\"invalid_client\"}");
                return;
            }
            String grant = f.getOrDefault("grant_type", "");
            if (grant.equals("authorization_code") && valid(f.get("code"), "code") && REVOKED.add(f.get("code"))) {
                json(ex, 200, "{\"access_token\":" + q(issue("access", 3600)) + ",\"refresh_token\":"
                        + q(issue("refresh", 365L * 86400)) + ",\"expires_in\":3600,\"api_domain\":" + q(base)
                        + ",\"token_type\":\"Bearer\"}");
            } else if (grant.equals("refresh_token") && valid(f.get("refresh_token"), "refresh")) {
                json(ex, 200, "{\"access_token\":" + q(issue("access", 3600)) + ",\"expires_in\":3600,\"api_domain\":"
                        + q(base) + ",\"token_type\":\"Bearer\"}");
            } else {
                json(ex, 200, "{\"error\":\"invalid_code\"}");
            }
            return;
        }
        json(ex, 404, "{\"error\":\"not_found\"}");
    }

    private static void crm(HttpExchange ex, String method, String path, byte[] raw) throws IOException {
        Matcher m;
        if (method.equals("GET") && path.equals("/crm/v2/org")) {
            json(ex, 200, "{\"org\":[{\"id\":\"900\",\"company_name\":\"Stub Org\"}]}");
        } else if ((m = Pattern.compile("/crm/v2/Deals/(\\d+)").matcher(path)).matches() && method.equals("GET")) {
            Map<String, String> fields = DEAL_FIELDS.get(m.group(1));
            if (fields == null) {
                json(ex, 204, "");
                return;
            }
            StringBuilder b = new StringBuilder("{\"data\":[{\"id\":" + q(m.group(1))
                    + ",\"Contact_Name\":{\"id\":\"2000\",\"name\":\"Stub Contact\"}");
            fields.forEach((k, v) -> b.append(',').append(q(k)).append(':').append(q(v)));
            json(ex, 200, b.append("}]}").toString());
        } else if (method.equals("GET") && path.equals("/crm/v2/Contacts/2000")) {
            json(ex, 200, "{\"data\":[{\"id\":\"2000\",\"Full_Name\":\"Stub Contact\",\"Email\":\"contact@stub.test\"}]}");
        } else if ((m = Pattern.compile("/crm/v2/Deals/(\\d+)/Attachments").matcher(path)).matches()) {
            List<String> files = DEAL_FILES.computeIfAbsent(m.group(1), k -> new ArrayList<>());
            if (method.equals("POST")) {
                String id = Long.toString(IDS.incrementAndGet());
                String[] part = multipart(ex.getRequestHeaders().getFirst("Content-Type"), raw);
                FILES.put(id, part[1].getBytes(StandardCharsets.ISO_8859_1));
                FILE_NAMES.put(id, part[0]);
                files.add(id);
                json(ex, 200, "{\"data\":[{\"code\":\"SUCCESS\",\"details\":{\"id\":" + q(id) + "},\"status\":\"success\"}]}");
                return;
            }
            StringBuilder b = new StringBuilder("{\"data\":[");
            for (int i = 0; i < files.size(); i++) {
                String id = files.get(i);
                if (i > 0) b.append(',');
                b.append("{\"id\":").append(q(id)).append(",\"File_Name\":").append(q(FILE_NAMES.get(id)))
                        .append(",\"Size\":").append(FILES.get(id).length).append('}');
            }
            json(ex, 200, b.append("]}").toString());
        } else if ((m = Pattern.compile("/crm/v2/Deals/(\\d+)/Attachments/(\\d+)").matcher(path)).matches()
                && method.equals("GET")) {
            byte[] f = FILES.get(m.group(2));
            if (f == null || !DEAL_FILES.getOrDefault(m.group(1), List.of()).contains(m.group(2))) {
                json(ex, 404, "{\"code\":\"INVALID_DATA\"}");
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, f.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(f);
            }
        } else if ((m = Pattern.compile("/crm/v2/Deals/(\\d+)/Notes").matcher(path)).matches() && method.equals("POST")) {
            synchronized (NOTES) {
                NOTES.add(m.group(1) + ": " + new String(raw, StandardCharsets.UTF_8));
            }
            json(ex, 201, "{\"data\":[{\"code\":\"SUCCESS\",\"details\":{\"id\":" + q(Long.toString(IDS.incrementAndGet())) + "}}]}");
        } else if (method.equals("PUT") && path.equals("/crm/v2/Deals")) {
            String body = new String(raw, StandardCharsets.UTF_8);
            Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"(\\d+)\"").matcher(body);
            if (!id.find() || !DEAL_FIELDS.containsKey(id.group(1))) {
                json(ex, 400, "{\"code\":\"INVALID_DATA\"}");
                return;
            }
            Matcher kv = Pattern.compile("\"([A-Za-z0-9_]+)\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            while (kv.find()) if (!kv.group(1).equals("id")) DEAL_FIELDS.get(id.group(1)).put(kv.group(1), kv.group(2));
            json(ex, 200, "{\"data\":[{\"code\":\"SUCCESS\",\"status\":\"success\"}]}");
        } else {
            json(ex, 404, "{\"code\":\"INVALID_URL_PATTERN\"}");
        }
    }

    /** kind.expiry.nonce.signature */
    private static String issue(String kind, long seconds) {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        String body = kind + "." + (System.currentTimeMillis() / 1000 + seconds) + "."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
        return body + "." + sign(body);
    }

    private static boolean valid(String token, String kind) {
        if (token == null || REVOKED.contains(token)) return false;
        String[] p = token.split("\\.");
        if (p.length != 4 || !p[0].equals(kind) || !p[1].matches("\\d{1,12}")) return false;
        String body = p[0] + "." + p[1] + "." + p[2];
        return MessageDigest.isEqual(sign(body).getBytes(StandardCharsets.US_ASCII), p[3].getBytes(StandardCharsets.US_ASCII))
                && Long.parseLong(p[1]) > System.currentTimeMillis() / 1000;
    }

    private static String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** [file name, content as Latin-1] of the single file part. */
    private static String[] multipart(String contentType, byte[] raw) {
        String boundary = contentType == null ? "" : contentType.replaceAll(".*boundary=", "");
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        int head = body.indexOf("\r\n\r\n");
        int end = body.lastIndexOf("\r\n--" + boundary);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(body);
        if (head < 0 || end < head) throw new IllegalArgumentException("bad multipart");
        return new String[]{name.find() ? new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "file",
                body.substring(head + 4, end)};
    }

    private static byte[] pdf(String text) {
        String content = "BT /F1 14 Tf 72 760 Td (" + text + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> off = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            off.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : off) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer << /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    private static String q(String v) {
        return v == null ? "null" : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (status == 204) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
