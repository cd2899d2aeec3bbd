/*
 * Sends attachment bytes to an ICAP server and turns the reply into a scan verdict. scan checks
 * the size, then calls options on one connection to learn the engine name and preview size, then
 * respmod on a second connection to stream the bytes as an encapsulated HTTP response, either in
 * preview-then-rest form or in one piece. Both exchanges go through connect, which opens a plain
 * or TLS socket with the configured timeout, and readResponse, which parses the status line, the
 * headers and any chunked body. With no configured URL the client is disabled and neither options
 * nor scan opens a socket.
 */
package com.eldanix.scan;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.net.SocketFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Minimal ICAP/1.0 client built on plain sockets. RESPMOD sends the attachment bytes
 * to the ICAP server for full-body inspection.
 */
@Component
public class IcapClient {

    /**
     * Result of OPTIONS: the engine from the Service or Server header, the ISTag value, the
     * advertised preview size (0 when absent or non-numeric) and whether Allow mentions 204. All
     * are null, 0 and false when the client is disabled.
     */
    public record Capabilities(String engine, String istag, int previewBytes, boolean allow204) {}

    /**
     * Outcome of one scan; engine and threat stay null for DISABLED and TOO_LARGE, and threat
     * holds the detection name or an error description.
     */
    public record Verdict(AttachmentScanState state, String engine, String threat) {}

    /**
     * Null when no URL is configured, which makes enabled false.
     */
    private final URI endpoint;
    /**
     * Serves as both the connect timeout and the socket read timeout, in milliseconds.
     */
    private final int timeoutMs;
    private final long maxBytes;
    private final boolean tls;
    private final SocketFactory socketFactory;
    private final SSLSocketFactory sslSocketFactory;

    @Autowired
    public IcapClient(
            @Value("${layers.scan.icap.url:}") String url,
            @Value("${layers.scan.timeout-ms:30000}") int timeoutMs,
            @Value("${layers.scan.max-bytes:104857600}") long maxBytes,
            @Value("${layers.scan.icaps:false}") boolean tls) {
        // A null or blank URL leaves the client disabled; surrounding whitespace is trimmed, and a
        // malformed URL makes URI.create throw when the bean is built.
        this.endpoint = url == null || url.isBlank() ? null : URI.create(url.trim());
        this.timeoutMs = timeoutMs;
        this.maxBytes = maxBytes;
        // Either the property or an icaps scheme in any letter case is enough to turn TLS on.
        this.tls = tls || endpoint != null && "icaps".equalsIgnoreCase(endpoint.getScheme());
        this.socketFactory = SocketFactory.getDefault();
        this.sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * TLS starts off here, but an icaps scheme in the URL still enables it.
     */
    IcapClient(String url, int timeoutMs, long maxBytes) {
        this(url, timeoutMs, maxBytes, false);
    }

    /**
     * Takes the socket factories as arguments instead of the JVM defaults; it calls trim on the
     * URL without a null check, so the URL must be non-null.
     */
    IcapClient(String url, int timeoutMs, long maxBytes, boolean tls,
               SocketFactory socketFactory, SSLSocketFactory sslSocketFactory) {
        this.endpoint = URI.create(url.trim());
        this.timeoutMs = timeoutMs;
        this.maxBytes = maxBytes;
        this.tls = tls || "icaps".equalsIgnoreCase(endpoint.getScheme());
        this.socketFactory = socketFactory;
        this.sslSocketFactory = sslSocketFactory;
    }

    public boolean enabled() { return endpoint != null; }

    /**
     * Opens its own connection, sends a bare OPTIONS request and reads one response; a status
     * outside 200-299 throws instead of returning capabilities.
     */
    public Capabilities options() throws IOException {
        if (!enabled()) return new Capabilities(null, null, 0, false);
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            writeAscii(out, "OPTIONS " + absoluteUri() + " ICAP/1.0\r\n");
            writeAscii(out, "Host: " + endpoint.getHost() + "\r\n");
            writeAscii(out, "User-Agent: AppLayers-Trust-Center/1\r\n\r\n");
            Response response = readResponse(socket.getInputStream());
            if (response.code < 200 || response.code >= 300) {
                throw new IOException("ICAP OPTIONS returned " + response.code);
            }
            String engine = first(response.headers, "service", "server");
            int preview = parseInt(response.headers.get("preview"), 0);
            boolean allow204 = Optional.ofNullable(response.headers.get("allow"))
                    .orElse("").toLowerCase(java.util.Locale.ROOT).contains("204");
            return new Capabilities(engine, response.headers.get("istag"), preview, allow204);
        }
    }

    /**
     * Never throws: disabled, oversized and failed scans all map to a Verdict state, and any
     * exception from either exchange becomes ERROR with the exception's simple class name and
     * message.
     */
    public Verdict scan(byte[] bytes, String fileName) {
        if (!enabled()) return new Verdict(AttachmentScanState.DISABLED, null, null);
        if (bytes == null) bytes = new byte[0];
        // Size is checked before any network traffic; with the default limit of 104857600 bytes
        // (100 MiB), a 104857601-byte file is TOO_LARGE without contacting the server.
        if (bytes.length > maxBytes) return new Verdict(AttachmentScanState.TOO_LARGE, null, null);
        try {
            // OPTIONS runs before every scan, so each scan costs two connections, and its preview
            // size decides how respmod sends the bytes.
            Capabilities caps = options();
            Response response = respmod(bytes, fileName, caps.previewBytes());
            String engine = caps.engine();
            // Header names are tried in this order and the first non-blank value wins.
            String threat = first(response.headers, "x-virus-id", "x-infection-found", "x-violations-found");
            // A 200 that carries a non-empty body means the server sent back replacement content,
            // which counts as infected even without a threat header.
            boolean mismatch = response.code == 200 && response.body.length > 0;
            if (threat != null || mismatch) {
                return new Verdict(AttachmentScanState.INFECTED, engine,
                        threat != null ? threat : "ICAP response body replaced");
            }
            // Reached only with no threat and no replacement body, so a 204 or an empty 200 is
            // clean and any other status, such as 403 or 500, becomes ERROR.
            if (response.code == 204 || response.code == 200) {
                return new Verdict(AttachmentScanState.CLEAN, engine, null);
            }
            return new Verdict(AttachmentScanState.ERROR, engine, "ICAP status " + response.code);
        } catch (Exception e) {
            return new Verdict(AttachmentScanState.ERROR, null,
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private Response respmod(byte[] bytes, String fileName, int previewBytes) throws IOException {
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            String httpHeaders = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                    + "Content-Disposition: attachment; filename=\"" + safe(fileName) + "\"\r\n\r\n";
            // The res-body offset is the byte length of the encapsulated HTTP headers, measured in
            // the same ISO-8859-1 encoding writeAscii sends; for the file name a.pdf it is 17 + 40
            // + 43 + 5 + 5 = 110.
            int bodyOffset = httpHeaders.getBytes(StandardCharsets.ISO_8859_1).length;
            writeAscii(out, "RESPMOD " + absoluteUri() + " ICAP/1.0\r\n");
            writeAscii(out, "Host: " + endpoint.getHost() + "\r\n");
            writeAscii(out, "Allow: 204\r\n"); // lets the server answer 204 when the content is unmodified
            // The preview never exceeds the body: with a server preview of 4096 and a 1000-byte
            // file, previewLen is 1000, while a server without a preview gives 0 and skips the
            // preview path.
            int previewLen = previewBytes > 0 ? Math.min(previewBytes, bytes.length) : 0;
            if (previewBytes > 0) {
                writeAscii(out, "Preview: " + previewLen + "\r\n");
            }
            writeAscii(out, "Encapsulated: res-hdr=0, res-body=" + bodyOffset + "\r\n\r\n");
            writeAscii(out, httpHeaders);
            // One buffered stream serves the whole exchange, so bytes of a second response that
            // were read ahead while parsing the first are not lost.
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            if (previewBytes > 0) {
                if (previewLen > 0) writeChunk(out, bytes, 0, previewLen);
                // ieof tells the server that the preview already holds the entire body; otherwise
                // the zero chunk ends only the preview.
                writeAscii(out, previewLen == bytes.length ? "0; ieof\r\n\r\n" : "0\r\n\r\n");
                out.flush();
                Response first = readResponse(input);
                // On 100 Continue the rest of the body goes out as one chunk and the second
                // response is the answer; any other first reply, such as 204, is returned as is.
                if (first.code == 100 && previewLen != bytes.length) {
                    writeChunk(out, bytes, previewLen, bytes.length - previewLen);
                    writeAscii(out, "0\r\n\r\n");
                    out.flush();
                    return readResponse(input);
                }
                return first;
            }
            writeChunk(out, bytes, 0, bytes.length);
            writeAscii(out, "0\r\n\r\n");
            out.flush();
            return readResponse(input);
        }
    }

    /**
     * With TLS the handshake runs over the already connected plain socket, and the autoClose flag
     * makes closing the TLS socket close that socket too.
     */
    private Socket connect() throws IOException {
        // An explicit port wins; otherwise it is 1344, or 11344 with TLS, the same rule
        // absoluteUri applies.
        int port = endpoint.getPort() > 0 ? endpoint.getPort() : (tls ? 11344 : 1344);
        Socket plain = socketFactory.createSocket();
        plain.connect(new InetSocketAddress(endpoint.getHost(), port), timeoutMs);
        plain.setSoTimeout(timeoutMs);
        if (!tls) return plain;
        SSLSocket ssl = (SSLSocket) sslSocketFactory.createSocket(plain, endpoint.getHost(), port, true);
        SSLParameters params = ssl.getSSLParameters();
        // HTTPS endpoint identification makes the handshake check the certificate against the host
        // name, and SNI sends that name to the server.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        params.setServerNames(List.of(new SNIHostName(endpoint.getHost())));
        ssl.setSSLParameters(params);
        // Starting the handshake here makes TLS failures surface from connect rather than on the
        // first write.
        ssl.startHandshake();
        return ssl;
    }

    private String absoluteUri() {
        String path = endpoint.getRawPath();
        if (path == null || path.isBlank()) path = "/";
        return (tls ? "icaps" : "icap") + "://" + endpoint.getHost() + ":"
                + (endpoint.getPort() > 0 ? endpoint.getPort() : (tls ? 11344 : 1344)) + path;
    }

    /**
     * Parsed ICAP reply: the status code, headers under lowercase keys, and the de-chunked
     * encapsulated body, which is empty when there is none.
     */
    private record Response(int code, Map<String, String> headers, byte[] body) {}

    private static Response readResponse(InputStream input) throws IOException {
        // An existing buffered stream is reused rather than wrapped again, so read-ahead bytes
        // stay available to the next call on the same socket.
        BufferedInputStream in = input instanceof BufferedInputStream b ? b : new BufferedInputStream(input);
        String status = readLine(in);
        // A missing or non-ICAP status line throws here; a status line without a numeric second
        // field throws from parseInt or from the array index.
        if (status == null || !status.startsWith("ICAP/")) {
            throw new IOException("Invalid ICAP response");
        }
        String[] bits = status.split(" ", 3);
        int code = Integer.parseInt(bits[1]);
        // Keys are lowercased and also compared case-insensitively, so preview or istag match any
        // casing; a repeated header keeps its last value.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String line;
        // Headers end at the first empty line or at end of stream; lines with no colon, or one in
        // first position, are skipped.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
        }
        byte[] body = new byte[0];
        String encapsulated = headers.get("encapsulated");
        if (encapsulated != null && !encapsulated.toLowerCase(java.util.Locale.ROOT).contains("null-body")) {
            int bodyOffset = encapsulatedOffset(encapsulated, "res-body");
            if (bodyOffset < 0) bodyOffset = encapsulatedOffset(encapsulated, "req-body");
            // The offset counts the encapsulated HTTP header bytes that precede the body; with
            // res-hdr=0, res-body=137 the first 137 bytes are discarded before the chunked data.
            // If no body offset is found, nothing is skipped.
            if (bodyOffset > 0) in.readNBytes(bodyOffset);
            body = readChunkedBody(in);
        }
        return new Response(code, headers, body);
    }

    private static byte[] readChunkedBody(BufferedInputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            if (sizeLine == null || sizeLine.isBlank()) break;
            // The size is hexadecimal and any extension after a semicolon is ignored, so 1a reads
            // 26 bytes and 0; ieof counts as the last chunk.
            int size = Integer.parseInt(sizeLine.split(";", 2)[0].trim(), 16);
            if (size == 0) {
                readLine(in); // trailer / final CRLF
                break;
            }
            body.write(in.readNBytes(size));
            readLine(in); // CRLF after chunk
        }
        return body.toByteArray();
    }

    /**
     * Reads byte by byte up to CRLF and returns the line without it, keeping a bare LF inside the
     * line; at end of stream it returns the partial line, or null if nothing was read.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int prev = -1;
        int value;
        while ((value = in.read()) != -1) {
            if (prev == '\r' && value == '\n') {
                byte[] bytes = line.toByteArray();
                return new String(bytes, 0, Math.max(0, bytes.length - 1), StandardCharsets.ISO_8859_1);
            }
            line.write(value);
            prev = value;
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void writeChunk(OutputStream out, byte[] bytes, int offset, int length) throws IOException {
        // The size is written in lowercase hex, so a 4096-byte chunk is announced as 1000.
        writeAscii(out, Integer.toHexString(length) + "\r\n");
        out.write(bytes, offset, length);
        writeAscii(out, "\r\n");
    }

    private static void writeAscii(OutputStream out, String value) throws IOException {
        // ISO-8859-1 maps each char to one byte, and a char outside that range is sent as a
        // question mark.
        out.write(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String safe(String value) {
        // Stops the name from closing the quoted value or starting a new header line; a null name
        // becomes file.
        return value == null ? "file" : value.replace('"', '_').replace('\r', '_').replace('\n', '_');
    }

    private static int parseInt(String value, int fallback) {
        // Returns the fallback for null, empty or non-numeric input instead of throwing.
        try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Matches the part name case-insensitively among comma-separated pairs: for res-hdr=0,
     * res-body=137 and res-body it returns 137, and it returns -1 when the part is absent or its
     * value is not a number.
     */
    private static int encapsulatedOffset(String value, String part) {
        for (String item : value.split(",")) {
            String[] pair = item.trim().split("=", 2);
            if (pair.length == 2 && part.equalsIgnoreCase(pair[0].trim())) {
                return parseInt(pair[1].trim(), -1);
            }
        }
        return -1;
    }

    /**
     * Returns the first non-blank value in the given priority order, or null when all are missing
     * or blank.
     */
    private static String first(Map<String, String> headers, String... names) {
        for (String name : names) {
            String value = headers.get(name);
            if (value != null && !value.isBlank()) return value;
        }
        return null;
    }
}
