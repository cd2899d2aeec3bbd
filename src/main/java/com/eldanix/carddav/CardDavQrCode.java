package com.eldanix.carddav;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Renders CardDAV credentials as a QR code, returned as a Base64-encoded PNG.
 * <p>
 * The payload is a simple newline-delimited block of labels:
 * <pre>
 * Layers
 * Server: &lt;server url&gt;
 * User: &lt;login&gt;
 * Password: &lt;password&gt;
 * </pre>
 * Encoding is local (ZXing) and the PNG is produced in memory.
 */
public final class CardDavQrCode {

    /** Edge length of the emitted square QR, in pixels. */
    private static final int SIZE = 320;

    private CardDavQrCode() {}

    /**
     * Build the CardDAV QR payload and return it as a Base64-encoded PNG.
     * Returns {@code null} if generation fails.
     */
    public static String pngBase64(String productName, String serverUrl, String login, String password) {
        // Values are inserted verbatim. A newline inside one adds an extra line to the payload.
        return pngBase64(payload(productName, serverUrl, login, password));
    }

    static String payload(String productName, String serverUrl, String login, String password) {
        // A blank product name becomes "Layers". Null server, login or password values appear as
        // the text "null".
        String name = productName == null || productName.isBlank() ? "Layers" : productName.trim();
        return name
                + "\nServer: " + serverUrl
                + "\nUser: " + login
                + "\nPassword: " + password;
    }

    /**
     * Render an arbitrary {@code payload} as a Base64 PNG. Returns {@code null}
     * on failure.
     */
    public static String pngBase64(String payload) {
        try {
            // Every exception from encoding or PNG writing yields null, so callers must handle a
            // null result.
            BitMatrix matrix = new MultiFormatWriter()
                    .encode(payload, BarcodeFormat.QR_CODE, SIZE, SIZE);
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                MatrixToImageWriter.writeToStream(matrix, "PNG", out);
                // The standard Base64 alphabet is used, with no line breaks.
                return Base64.getEncoder().encodeToString(out.toByteArray());
            }
        } catch (Exception ignored) {
            return null;
        }
    }
}
