// Stand-in for the long-term signature archive (layers.cryptopro-archive.url), for tests and local
// runs only. It really checks and seals, with a key of its own instead of a CAdES-A service:
//   POST /api/document/content (multipart: ContainerName, StorageId, SaveType, ArchiveDate?,
//        Content = the document, Signs = detached CMS signatures)
//        -> {"data": "<container id>"}; every Sign is verified against Content with BouncyCastle:
//           all valid -> status 4 (archived), otherwise 5 (signature invalid)
//        Missing Content or Signs -> 400 {"errorCode": "NoContent" | "NoSigns", "errorDescription"}
//   GET  /api/document/{id} -> {"data": {id, name, status, signatureUpdateDate, archiveUntilDate}}
//   GET  /api/ca/{id}       -> zip: the document, its signatures, and archive-stamp.p7s (a CMS
//        signature by this stub's own self-signed key over the SHA-256 list of the other entries)
//   Unknown container -> 404 {"errorCode": "NotFound"}
// Run: java -cp <bcprov>:<bcpkix>:<bcutil jars> stubs/CryptoProArchiveStub.java [port]   (default 8096)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Serves an in-memory archive over the JDK HTTP server: main makes a fresh EC key pair and a
 * self-signed certificate on each run, then routes every request to handle. submit reads the
 * multipart body through parts, checks each signature with verifies and stores a Container under a
 * random UUID. The two GET routes look that id up in the same map, and zip signs the SHA-256 list
 * of the container's files with the key made in main. Containers exist only in that map, so a
 * restart drops them all and replaces the stamp key.
 */
public class CryptoProArchiveStub {

    private record Part(String name, String fileName, byte[] bytes) {}

    private record Container(String id, String name, byte[] content, String contentName, List<byte[]> signs,
                             int status, Instant at, String until) {}

    private static final Map<String, Container> CONTAINERS = new ConcurrentHashMap<>();
    private static KeyPair keys;
    private static X509Certificate cert;

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        keys = g.generateKeyPair();
        X500Name name = new X500Name("CN=Archive Stub");
        Instant now = Instant.now();
        cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minus(1, ChronoUnit.DAYS)),
                Date.from(now.plus(3650, ChronoUnit.DAYS)), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(keys.getPrivate())));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CryptoProArchiveStub::handle);
        server.start();
        System.out.println("CryptoProArchiveStub on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/api/document/content")) {
                submit(ex);
            } else if (method.equals("GET") && path.startsWith("/api/document/")) {
                Container c = CONTAINERS.get(path.substring("/api/document/".length()));
                if (c == null) {
                    json(ex, 404, "{\"errorCode\":\"NotFound\",\"errorDescription\":\"No such container\"}");
                    return;
                }
                json(ex, 200, "{\"data\":{\"id\":" + q(c.id()) + ",\"name\":" + q(c.name()) + ",\"status\":" + c.status()
                        + ",\"signatureUpdateDate\":" + q(c.at().toString()) + ",\"archiveUntilDate\":" + q(c.until()) + "}}");
            } else if (method.equals("GET") && path.startsWith("/api/ca/")) {
                Container c = CONTAINERS.get(path.substring("/api/ca/".length()));
                if (c == null) {
                    json(ex, 404, "{\"errorCode\":\"NotFound\",\"errorDescription\":\"No such container\"}");
                    return;
                }
                byte[] zip = zip(c);
                ex.getResponseHeaders().set("Content-Type", "application/zip");
                ex.sendResponseHeaders(200, zip.length);
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(zip);
                }
            } else {
                json(ex, 404, "{\"errorCode\":\"NotFound\",\"errorDescription\":\"Unknown path\"}");
            }
        } catch (Exception e) {
            json(ex, 500, "{\"errorCode\":\"Internal\",\"errorDescription\":" + q(e.toString()) + "}");
        }
    }

    private static void submit(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        List<Part> parts = parts(type, ex.getRequestBody().readAllBytes());
        Part content = null;
        List<byte[]> signs = new ArrayList<>();
        Map<String, String> fields = new LinkedHashMap<>();
        for (Part p : parts) {
            if (p.name().equals("Content")) content = p;
            else if (p.name().equals("Signs")) signs.add(p.bytes());
            else fields.put(p.name(), new String(p.bytes(), StandardCharsets.UTF_8));
        }
        if (content == null || content.bytes().length == 0) {
            json(ex, 400, "{\"errorCode\":\"NoContent\",\"errorDescription\":\"Content is required\"}");
            return;
        }
        if (signs.isEmpty()) {
            json(ex, 400, "{\"errorCode\":\"NoSigns\",\"errorDescription\":\"At least one signature is required\"}");
            return;
        }
        boolean valid = true;
        for (byte[] s : signs) valid &= verifies(content.bytes(), s);
        String id = UUID.randomUUID().toString();
        CONTAINERS.put(id, new Container(id, fields.getOrDefault("ContainerName", "document"), content.bytes(),
                content.fileName() == null ? "document" : content.fileName(), signs, valid ? 4 : 5, Instant.now(),
                fields.getOrDefault("ArchiveDate", "")));
        json(ex, 200, "{\"data\":" + q(id) + "}");
    }

    private static boolean verifies(byte[] data, byte[] sig) {
        try {
            // This checks each signature only against a certificate carried inside the signature
            // itself. Unlike CAdES-A archiving, no certificate chain, trust anchor or revocation
            // status is examined, so any correctly made self-signed signature counts as valid and
            // gives status 4.
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), sig);
            boolean any = false;
            for (SignerInformation si : signed.getSignerInfos().getSigners()) {
                @SuppressWarnings("unchecked")
                var certs = signed.getCertificates().getMatches(si.getSID());
                if (certs.isEmpty()) return false;
                X509CertificateHolder h = (X509CertificateHolder) certs.iterator().next();
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(h))) return false;
                any = true;
            }
            return any;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] zip(Container c) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(c.contentName(), c.content());
        for (int i = 0; i < c.signs().size(); i++) entries.put("signature-" + (i + 1) + ".sig", c.signs().get(i));
        StringBuilder manifest = new StringBuilder();
        for (var e : entries.entrySet()) {
            manifest.append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(e.getValue())))
                    .append("  ").append(e.getKey()).append('\n');
        }
        byte[] list = manifest.toString().getBytes(StandardCharsets.UTF_8);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(keys.getPrivate()), cert));
        gen.addCertificates(new JcaCertStore(List.of(cert)));
        entries.put("SHA256SUMS", list);
        entries.put("archive-stamp.p7s", gen.generate(new CMSProcessableByteArray(list), false).getEncoded("DER"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (var e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** The parts of a multipart/form-data body. */
    private static List<Part> parts(String contentType, byte[] raw) {
        List<Part> out = new ArrayList<>();
        if (contentType == null || !contentType.contains("boundary=")) return out;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = body.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (body.startsWith("--", start)) break;
            int next = body.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = body.substring(start + 2, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = part.substring(0, split);
                String name = attribute(headers, "name");
                String file = attribute(headers, "filename");
                out.add(new Part(name == null ? "" : name, file,
                        part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1)));
            }
            at = next + 2;
        }
        return out;
    }

    private static String attribute(String headers, String name) {
        var m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String q(String v) {
        return v == null ? "null" : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
