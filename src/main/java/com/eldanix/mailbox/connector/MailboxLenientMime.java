package com.eldanix.mailbox.connector;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/**
 * Lenient reading of a MIME leaf's bytes and text when a straight read is
 * refused: decodes the part's raw section by hand instead of relying on
 * jakarta's own decoding.
 */
final class MailboxLenientMime {

    /**
     * Static helpers only; not instantiated.
     */
    private MailboxLenientMime() {
    }

    /**
     * Decoded bytes of a leaf part, read from its raw section and decoded by
     * its Content-Transfer-Encoding. When no raw section is available, reads
     * {@code getInputStream()} instead. Reading stops once more than
     * {@code max} bytes (four times {@code max} of a base64 or quoted-printable
     * raw section) have been read.
     */
    static byte[] decodedBytes(Part part, int max) throws MessagingException, IOException {
        // A null raw stream means no section to decode by hand, so the part's own decoding is used
        // as is.
        InputStream raw = rawStream(part);
        if (raw == null) {
            try (InputStream in = part.getInputStream()) {
                return read(in, max);
            }
        }
        String encoding = encodingOf(part);
        byte[] bytes;
        try (InputStream in = raw) {
            // Decoding shrinks the bytes: base64 takes about 1.4 raw bytes and quoted-printable up
            // to about 3.1 for each decoded one. So an encoded section is read up to four times max,
            // enough for its decoded bytes to pass max whenever the part's do.
            bytes = read(in, "base64".equals(encoding) || "quoted-printable".equals(encoding) ? 4 * max : max);
        }
        // Any other encoding, such as 7bit, 8bit, binary or none, is returned undecoded.
        if ("base64".equals(encoding)) {
            return decodeBase64(bytes);
        }
        if ("quoted-printable".equals(encoding)) {
            return decodeQuotedPrintable(bytes);
        }
        return bytes;
    }

    /**
     * The part's undecoded content stream, or {@code null} when the part type
     * offers none or it cannot be obtained.
     */
    private static InputStream rawStream(Part part) {
        try {
            if (part instanceof MimeMessage message) {
                return message.getRawInputStream();
            }
            if (part instanceof MimeBodyPart body) {
                return body.getRawInputStream();
            }
            return null;
        } catch (MessagingException | IllegalStateException | UnsupportedOperationException absent) {
            return null;
        }
    }

    private static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        // The loop may overshoot: it stops only after a whole buffer pushes total past max, so the
        // result can be up to max + 8191 bytes. Callers test length > max, not equality.
        while ((read = in.read(buffer)) > 0) {
            total += read;
            out.write(buffer, 0, read);
            if (total > max) {
                break;
            }
        }
        return out.toByteArray();
    }

    private static String encodingOf(Part part) {
        try {
            String encoding = part instanceof MimePart mime ? mime.getEncoding() : null;
            // Lower-cased with ROOT so that comparing against "base64" and "quoted-printable" does
            // not depend on the default locale.
            return encoding == null ? "" : encoding.trim().toLowerCase(Locale.ROOT);
        } catch (MessagingException unreadable) {
            return "";
        }
    }

    /**
     * Decodes base64 leniently: when the input is malformed, keeps only
     * alphabet characters and decodes the whole quanta among them.
     */
    private static byte[] decodeBase64(byte[] raw) {
        Base64.Decoder decoder = Base64.getMimeDecoder();
        try {
            // Input cut off by the read limit can end mid-quantum, which the MIME decoder rejects.
            return decoder.decode(raw);
        } catch (IllegalArgumentException truncated) {
            StringBuilder cleaned = new StringBuilder(raw.length);
            for (byte b : raw) {
                char ch = (char) (b & 0xff);
                // Padding '=' is dropped with everything else, so the whole quanta below decode
                // without it.
                if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')
                        || (ch >= '0' && ch <= '9') || ch == '+' || ch == '/') {
                    cleaned.append(ch);
                }
            }
            // Only whole 4-character quanta are kept. For example, 10 alphabet characters leave 8,
            // which decode to 6 bytes.
            int usable = cleaned.length() - (cleaned.length() % 4);
            if (usable <= 0) {
                return new byte[0];
            }
            try {
                return decoder.decode(cleaned.substring(0, usable));
            } catch (IllegalArgumentException hopeless) {
                return new byte[0];
            }
        }
    }

    private static byte[] decodeQuotedPrintable(byte[] raw) throws MessagingException, IOException {
        try (InputStream decoded =
                     MimeUtility.decode(new ByteArrayInputStream(raw), "quoted-printable")) {
            // No cap is needed here: the input is already bounded and quoted-printable decoding
            // only shrinks it.
            return read(decoded, Integer.MAX_VALUE);
        }
    }

    /**
     * Bytes as text in the part's declared charset, malformed input replaced.
     * A missing, unsupported or US-ASCII charset is read as UTF-8.
     */
    static String text(byte[] bytes, Part part) {
        Charset charset = charsetOf(part);
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        try {
            // With REPLACE on both error actions, malformed bytes become replacement characters
            // instead of failing.
            return decoder.decode(ByteBuffer.wrap(bytes)).toString();
        } catch (Exception impossible) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Whether the part's Content-Type declares a US-ASCII charset; a straight
     * read of such a part would lose any 8-bit bytes it actually holds.
     */
    static boolean declaresAscii(Part part) {
        try {
            String header = part.getContentType();
            if (header == null) {
                return false;
            }
            String charset = new ContentType(header).getParameter("charset");
            return charset != null && isAscii(charset);
        } catch (Exception unknown) {
            return false;
        }
    }

    /** Whether the label names US-ASCII, including {@code x-us-ascii}. */
    private static boolean isAscii(String charset) {
        String name = charset.trim();
        // Checked by name first, because Charset.forName need not know this alias.
        if (name.equalsIgnoreCase("x-us-ascii")) {
            return true;
        }
        try {
            return Charset.forName(name).equals(StandardCharsets.US_ASCII);
        } catch (Exception unknown) {
            return false;
        }
    }

    private static Charset charsetOf(Part part) {
        try {
            String header = part.getContentType();
            if (header == null) {
                return StandardCharsets.UTF_8;
            }
            String declared = new ContentType(header).getParameter("charset");
            if (declared == null || declared.isBlank() || isAscii(declared)) {
                // ASCII labels are read as UTF-8 so that 8-bit bytes survive.
                return StandardCharsets.UTF_8;
            }
            // Maps a MIME charset label to its Java name before the support check.
            String javaName = MimeUtility.javaCharset(declared.trim());
            return Charset.isSupported(javaName) ? Charset.forName(javaName) : StandardCharsets.UTF_8;
        } catch (Exception unknown) {
            return StandardCharsets.UTF_8;
        }
    }
}
