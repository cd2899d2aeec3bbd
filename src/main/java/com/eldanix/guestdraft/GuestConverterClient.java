/*
 * Posts a file to a converter service and returns the PDF it answers, turning every failure into a
 * Rejected that carries an HTTP status and an error code. The constructor normalises the base URL
 * once; when it is blank, enabled() is false and toPdf fails at once with 503.
 */
package com.eldanix.guestdraft;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Client of the document converter service ({@code POST <base>/pdf?name=…} with the file as the
 * body, answering a PDF). Without a base URL the converter is off.
 */
public final class GuestConverterClient {

    private final URI base;
    private final Duration timeout;
    private final HttpClient http;

    public GuestConverterClient(String baseUrl, Duration timeout) {
        String b = baseUrl == null ? "" : baseUrl.strip();
        this.base = b.isEmpty() ? null : URI.create(b.endsWith("/") ? b : b + "/");
        // The whole request defaults to 60 seconds; only connecting has the fixed 5-second limit.
        this.timeout = timeout == null ? Duration.ofSeconds(60) : timeout;
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    }

    public boolean enabled() {
        return base != null;
    }

    /** The file rendered as PDF; any failure is a {@link Rejected}. */
    public byte[] toPdf(String fileName, byte[] bytes) {
        if (base == null) throw new Rejected(503, "ERR_CONVERTER_UNAVAILABLE");
        // The name is form-encoded, so "a b.docx" travels as a+b.docx; a null name is sent as
        // document.
        URI uri = base.resolve("pdf?name=" + URLEncoder.encode(fileName == null ? "document" : fileName,
                StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(timeout)
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes == null ? new byte[0] : bytes))
                .build();
        HttpResponse<byte[]> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before mapping the interruption to 503.
            Thread.currentThread().interrupt();
            throw new Rejected(503, "ERR_CONVERTER_UNAVAILABLE");
        } catch (Exception e) {
            throw new Rejected(503, "ERR_CONVERTER_UNAVAILABLE");
        }
        byte[] body = response.body();
        // Converter-side errors count as unavailable (503); any other non-200 answer falls through
        // to 422.
        if (response.statusCode() >= 500) throw new Rejected(503, "ERR_CONVERTER_UNAVAILABLE");
        // A 200 must still start with %PDF and be longer than four bytes, so an HTML error page
        // returned with status 200 is refused.
        if (response.statusCode() != 200 || body == null || body.length <= 4
                || body[0] != '%' || body[1] != 'P' || body[2] != 'D' || body[3] != 'F') {
            throw new Rejected(422, "ERR_CONVERTER_FAILED");
        }
        return body;
    }

    public static final class Rejected extends RuntimeException {
        public final int status;
        public final String code;

        public Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }
}
