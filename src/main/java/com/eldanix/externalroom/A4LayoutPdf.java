package com.eldanix.externalroom;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lays out authored Word files (docx/doc/odt) as A4 PDF through an external
 * converter service.
 *
 * When the converter is unconfigured, unreachable or returns something other
 * than a PDF, the readable snapshot fallback is delivered instead. Other
 * formats and empty input go straight to the fallback.
 */
public final class A4LayoutPdf {

    private static final Set<String> WORD = Set.of("docx", "doc", "odt");
    private static final Logger log = LoggerFactory.getLogger(A4LayoutPdf.class);

    /** The readable-snapshot fallback (OfficeReadablePdf in production). */
    public interface Fallback {
        Optional<byte[]> pdf(String fileName, byte[] bytes) throws Exception;
    }

    private final URI base;
    private final Duration timeout;
    private final HttpClient http;
    private final Fallback fallback;

    /**
     * @param baseUrl base URL of the converter service; blank disables the
     *        converter entirely.
     */
    public A4LayoutPdf(String baseUrl, Duration timeout, Fallback fallback) {
        // Null and whitespace-only both disable the converter, because the value is stripped
        // before the emptiness test.
        String base = baseUrl == null ? "" : baseUrl.strip();
        // The trailing slash makes resolve() append. A base path "/conv" resolves "pdf" to "/pdf",
        // while "/conv/" gives "/conv/pdf".
        this.base = base.isEmpty() ? null : URI.create(base.endsWith("/") ? base : base + "/");
        this.timeout = timeout;
        this.fallback = fallback;
        // The connect timeout is fixed at 5 s; the configured timeout limits each whole request.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    }

    /** Factory for the production wiring: the converter, readable snapshot on any failure. */
    public static A4LayoutPdf orReadable(String baseUrl, Duration timeout) {
        return new A4LayoutPdf(baseUrl, timeout, OfficeReadablePdf::render);
    }

    public boolean enabled() { return base != null; }

    public Optional<byte[]> render(String fileName, byte[] bytes) throws Exception {
        // Fallback covers a disabled converter, null or empty bytes, and any extension outside
        // WORD, including a null name.
        if (base == null || bytes == null || bytes.length == 0
                || !WORD.contains(extension(fileName))) {
            return fallback.pdf(fileName, bytes); // A4 path doesn't own this input
        }
        Optional<byte[]> laidOut = laidOut(fileName, bytes);
        // Converter failures never reach the caller; only the fallback can throw from here.
        return laidOut.isPresent() ? laidOut : fallback.pdf(fileName, bytes);
    }

    private Optional<byte[]> laidOut(String fileName, byte[] bytes) {
        // The name is URL-encoded so spaces, "&" or "#" cannot break the query string.
        URI uri = base.resolve("pdf?fonts=authored&name="
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes))
                .build();
        try {
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            byte[] body = response.body();
            // Any non-200 status or non-PDF body returns empty, the same as a transport error.
            if (response.statusCode() == 200 && isPdf(body)) {
                return Optional.of(body);
            }
            log.warn("A4 PDF: {} for {} — readable snapshot instead",
                    response.statusCode(), extension(fileName));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            log.warn("A4 PDF: interrupted — readable snapshot instead");
        } catch (Exception e) {
            log.warn("A4 PDF: {} — readable snapshot instead", e.toString());
        }
        return Optional.empty();
    }

    /** Checks for the %PDF header, so an HTML error page isn't taken as a PDF. */
    private static boolean isPdf(byte[] body) {
        // Needs more than four bytes, so a body of exactly "%PDF" is rejected.
        return body != null && body.length > 4
                && body[0] == '%' && body[1] == 'P' && body[2] == 'D' && body[3] == 'F';
    }

    private static String extension(String fileName) {
        if (fileName == null) return "";
        // Uses the last dot: "a.b.DOCX" gives "docx". No dot gives "", which is never in WORD.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
