/*
 * Stand-in for the organisation's antivirus ICAP server (layers.scan.icap.url), for tests and
 * local runs only. A tiny ICAP/1.0 server: OPTIONS describes the service, RESPMOD really reads
 * the encapsulated (chunked) HTTP response body and reports it infected when it holds the EICAR
 * antivirus test signature (200 with X-Infection-Found / X-Virus-ID), clean otherwise (204).
 *
 * Run: java stubs/IcapStub.java [port]      (default 1344; URL icap://127.0.0.1:<port>/avscan)
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IcapStub {

    private static final String EICAR =
            "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private static final String SERVICE = "IcapStub EICAR scanner";
    private static final String ISTAG = "\"stub-1\"";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1344;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("ICAP stub listening on port " + port);
            while (true) {
                Socket socket = server.accept();
                Thread.ofVirtual().start(() -> handle(socket));
            }
        }
    }

    private static void handle(Socket socket) {
        try (socket) {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                Map<String, String> headers = readHeaders(in);
                String method = requestLine.split(" ", 2)[0].toUpperCase(Locale.ROOT);
                switch (method) {
                    case "OPTIONS" -> write(out, "ICAP/1.0 200 OK\r\n"
                            + "Methods: RESPMOD\r\nService: " + SERVICE + "\r\nISTag: " + ISTAG + "\r\n"
                            + "Allow: 204\r\nEncapsulated: null-body=0\r\n\r\n");
                    case "RESPMOD" -> respmod(in, out, headers);
                    default -> write(out, "ICAP/1.0 405 Method Not Allowed\r\nISTag: " + ISTAG
                            + "\r\nEncapsulated: null-body=0\r\n\r\n");
                }
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("ICAP stub: " + e.getMessage());
        }
    }

    private static void respmod(BufferedInputStream in, OutputStream out, Map<String, String> headers)
            throws IOException {
        String encapsulated = headers.getOrDefault("encapsulated", "");
        byte[] body = new byte[0];
        int bodyOffset = offset(encapsulated, "res-body");
        if (bodyOffset < 0) bodyOffset = offset(encapsulated, "req-body");
        if (bodyOffset >= 0) {
            in.readNBytes(bodyOffset); // the encapsulated HTTP headers
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            boolean ieof = readChunked(in, all);
            if (headers.containsKey("preview") && !ieof) {
                // Preview sent: ask for the rest of the body before deciding.
                write(out, "ICAP/1.0 100 Continue\r\n\r\n");
                out.flush();
                readChunked(in, all);
            }
            body = all.toByteArray();
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (text.contains(EICAR)) {
            write(out, "ICAP/1.0 200 OK\r\nISTag: " + ISTAG + "\r\n"
                    + "X-Infection-Found: Type=0; Resolution=2; Threat=EICAR-Test-File;\r\n"
                    + "X-Virus-ID: EICAR-Test-File\r\nEncapsulated: null-body=0\r\n\r\n");
        } else {
            write(out, "ICAP/1.0 204 No Content\r\nISTag: " + ISTAG + "\r\nEncapsulated: null-body=0\r\n\r\n");
        }
    }

    /** Reads one chunked body up to its zero chunk; true when that chunk carried "ieof". */
    private static boolean readChunked(InputStream in, ByteArrayOutputStream body) throws IOException {
        while (true) {
            String sizeLine = readLine(in);
            if (sizeLine == null) return true;
            if (sizeLine.isBlank()) continue;
            String[] parts = sizeLine.split(";", 2);
            int size = Integer.parseInt(parts[0].trim(), 16);
            if (size == 0) {
                readLine(in); // blank line after the last chunk
                return parts.length > 1 && parts[1].trim().equalsIgnoreCase("ieof");
            }
            body.write(in.readNBytes(size));
            readLine(in);
        }
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static int offset(String encapsulated, String part) {
        for (String item : encapsulated.split(",")) {
            String[] pair = item.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(part)) {
                try { return Integer.parseInt(pair[1].trim()); } catch (NumberFormatException e) { return -1; }
            }
        }
        return -1;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int prev = -1, value;
        while ((value = in.read()) != -1) {
            if (prev == '\r' && value == '\n') {
                byte[] bytes = line.toByteArray();
                return new String(bytes, 0, bytes.length - 1, StandardCharsets.ISO_8859_1);
            }
            line.write(value);
            prev = value;
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
