/*
 * Turns a raw MIME byte array or an open Message into a MailboxRemoteMessage. readParts walks the
 * part tree depth first. It fills a Parts holder with calendar text, the first readable plain-text
 * and HTML leaves, and attachment metadata keyed by a one-based dot path. Headers, addresses and
 * flags are read on their own. partAt resolves those same paths back to parts, so the two must
 * keep numbering in step. Text leaves are read strictly first and leniently through
 * MailboxLenientMime when that fails. A multipart/report bounce also adds BOUNCE_OF and
 * BOUNCE_DETAIL to the service header map.
 */
package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.model.MailboxFolderRole;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Translates a provider MIME response into the mailbox domain model.
 */
@Slf4j
public final class MailboxMimeParser {

    /**
     * 5 MiB, that is 5,242,880 bytes, checked against the UTF-8 length of a decoded string or the
     * byte count of a stream.
     */
    private static final int MAX_TEXT_BYTES = 5 * 1024 * 1024;
    /**
     * 2 MiB, that is 2,097,152 bytes, for a calendar leaf.
     */
    private static final int MAX_CALENDAR_BYTES = 2 * 1024 * 1024;

    /** Service header keys added to a bounce: the bounced message's id and the failure reason. */
    public static final String BOUNCE_OF = "layers-bounce-of";
    public static final String BOUNCE_DETAIL = "layers-bounce-detail";

    /** Read limit per part of a delivery report. */
    private static final int MAX_REPORT_BYTES = 64 * 1024;

    private MailboxMimeParser() {
    }

    /**
     * Always parses with the SENT role and with the body. The flags come out null because raw
     * bytes carry no server flags.
     */
    public static MailboxRemoteMessage parseOwnSent(byte[] mime, String folder, String remoteId) {
        return parse(mime, folder, MailboxFolderRole.SENT, remoteId, true);
    }

    /**
     * An empty Properties session is enough to build the MimeMessage. Bytes the constructor
     * rejects are logged and rethrown as MAILBOX_MESSAGE_INVALID, and the three flags are passed
     * as null.
     */
    static MailboxRemoteMessage parse(byte[] mime, String folder, MailboxFolderRole role, String remoteId, boolean body) {
        try {
            Session session = Session.getInstance(new Properties());
            return parse(new MimeMessage(session, new ByteArrayInputStream(mime)), folder, role, remoteId, body, null, null, null);
        } catch (MessagingException failure) {
            log.warn("MIME письма не собрался. folder={} remoteId={} причина={}: {}", folder, remoteId, failure.getClass().getName(), failure.getMessage(), failure);
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_INVALID, failure);
        }
    }

    /**
     * Each flag is read from the message up front. One that cannot be read is null, meaning
     * unknown, rather than false.
     */
    static MailboxRemoteMessage parse(Message message, String folder, MailboxFolderRole role,
                                      String remoteId, boolean body) {
        return parse(message, folder, role, remoteId, body, seen(message), flagged(message), answered(message));
    }

    /**
     * With body false, readParts skips plain-text and HTML leaves and the result gets null for
     * both, but the calendar and attachments are still read. Any MessagingException or IOException
     * from the walk or the headers becomes MAILBOX_MESSAGE_INVALID.
     */
    private static MailboxRemoteMessage parse(Message message, String folder,
                                              MailboxFolderRole role, String remoteId, boolean body,
                                              Boolean seen, Boolean flagged, Boolean answered) {
        try {
            Parts parts = new Parts();
            readParts(message, parts, body);
            // The top-level charset parameter is handed to repairRaw8bit for the subject and the
            // display names.
            String charset = charsetOf(message);
            return new MailboxRemoteMessage(
                folder,
                role,
                remoteId,
                first(message.getHeader("Message-ID")),
                MailboxHeaderWords.repairRaw8bit(message.getSubject(), charset),
                addresses(message.getFrom(), charset),
                recipientsOf(message, Message.RecipientType.TO, charset),
                recipientsOf(message, Message.RecipientType.CC, charset),
                instant(message.getReceivedDate()),
                instant(message.getSentDate()),
                message.getContentType(),
                first(message.getHeader("References")),
                first(message.getHeader("In-Reply-To")),
                parts.calendar,
                body ? parts.text : null,
                body ? parts.html : null,
                seen,
                flagged,
                answered,
                List.copyOf(parts.attachments),
                withBounce(serviceHeaders(message), message)
            );
        } catch (MessagingException | IOException failure) {
            log.warn("Письмо не разобралось. folder={} remoteId={} contentType={} причина={}: {}",
                folder, remoteId, contentTypeOf(message), failure.getClass().getName(), failure.getMessage(), failure);
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_INVALID, failure);
        }
    }

    /**
     * Used only inside log calls, so an unreadable Content-Type yields a placeholder instead of a
     * second exception.
     */
    private static String contentTypeOf(Part part) {
        try {
            return part.getContentType();
        } catch (MessagingException unreadable) {
            return "<нечитаем>";
        }
    }

    /**
     * The same pattern is used by flagged and answered: a failed flag read gives null, not false.
     */
    private static Boolean seen(Message message) {
        try {
            return message.isSet(Flags.Flag.SEEN);
        } catch (MessagingException unavailable) {
            return null;
        }
    }

    private static Boolean flagged(Message message) {
        try {
            return message.isSet(Flags.Flag.FLAGGED);
        } catch (MessagingException unavailable) {
            return null;
        }
    }

    private static Boolean answered(Message message) {
        try {
            return message.isSet(Flags.Flag.ANSWERED);
        } catch (MessagingException unavailable) {
            return null;
        }
    }

    /**
     * Walks one dot-separated path from {@link #readParts}, one part number a
     * level.
     *
     * <p>A blank path is the message's own body, as readParts records a
     * single-part message. Returns {@code null} instead of throwing when the
     * path is null, not numeric, or does not fit the structure. A {@code message/rfc822} hop
     * stands in for the part it wraps, exactly as the numbering walked down
     * to it did.
     */
    static Part partAt(Part message, String path) throws MessagingException, IOException {
        if (path == null) {
            return null;
        }
        Part current = message;
        if (path.isBlank()) {
            // readParts gives a single-part body the empty path, unwrapping message/rfc822 as it goes.
            while (current.isMimeType("message/rfc822") && current.getContent() instanceof Part nested) {
                current = nested;
            }
            return current;
        }
        // Paths are one-based, so "2.1" picks child index 1, then index 0. A trailing dot is
        // dropped by split, while an empty middle step such as in "1..2" fails parseInt and
        // returns null.
        for (String step : path.trim().split("\\.")) {
            int index;
            try {
                index = Integer.parseInt(step) - 1;
            } catch (NumberFormatException notANumber) {
                return null;
            }
            // Unwraps one message/rfc822 level before indexing, because readParts descends into a
            // nested message without adding a path step.
            if (current.isMimeType("message/rfc822") && current.getContent() instanceof Part nested) {
                current = nested;
            }
            if (!current.isMimeType("multipart/*")) {
                return null;
            }
            Multipart multipart = (Multipart) current.getContent();
            // A step of "0" gives index -1 and a step past the count is out of range; both return
            // null instead of throwing.
            if (index < 0 || index >= multipart.getCount()) {
                return null;
            }
            current = multipart.getBodyPart(index);
        }
        return current;
    }

    /**
     * The root starts with the empty path, so a single-part message's leaf, or its attachment, has
     * path "".
     */
    private static void readParts(Part part, Parts result, boolean body) throws MessagingException, IOException {
        readParts(part, result, body, "");
    }

    private static void readParts(Part part, Parts result, boolean body, String path) throws MessagingException, IOException {
        // The calendar test runs first, so a calendar part is read as text even when it has an
        // attachment disposition or a filename, and even when body is false. The substring test
        // also matches "text/calendar" anywhere in the raw header. A later calendar leaf
        // overwrites an earlier one.
        if (part.isMimeType("text/calendar") || part.getContentType().toLowerCase(Locale.ROOT).contains("text/calendar")) {
            result.calendar = optionalText(part, MAX_CALENDAR_BYTES);
            return;
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                // Children of the root get "1", "2", and so on; children of "2" get "2.1", "2.2".
                readParts(multipart.getBodyPart(i), result, body,
                    path.isEmpty() ? String.valueOf(i + 1) : path + "." + (i + 1));
            }
            return;
        }
        if (part.isMimeType("message/rfc822")) {
            Object nested = part.getContent();
            if (nested instanceof Part nestedPart) {
                // The nested message keeps its wrapper's path, matching the unwrapping in partAt.
                readParts(nestedPart, result, body, path);
            }
            return;
        }
        // Only metadata is recorded; attachment content is not read here.
        if (isAttachment(part)) {
            result.attachments.add(attachment(part, path));
            return;
        }
        if (!body) {
            return;
        }
        // The null check keeps the first text/plain that reads. If optionalText returns null for
        // an unreadable leaf, a later one may still fill the slot.
        if (part.isMimeType("text/plain") && result.text == null) {
            result.text = optionalText(part, MAX_TEXT_BYTES);
        }
        if (part.isMimeType("text/html") && result.html == null) {
            result.html = optionalText(part, MAX_TEXT_BYTES);
        }
    }

    /**
     * A text leaf that cannot be read is logged and returned as {@code null},
     * so the message is kept without it. Only the size limit propagates.
     */
    private static String optionalText(Part part, int max) throws MessagingException {
        try {
            return contentText(part, max);
        } catch (MailboxException tooLarge) {
            // Caught ahead of the broad catch so that MAILBOX_MESSAGE_TOO_LARGE fails the whole
            // parse instead of being logged and dropped.
            throw tooLarge;
        } catch (MessagingException | IOException | RuntimeException unreadable) {
            log.warn("Текстовая часть не прочиталась, письмо отдаём без неё. тип={} причина={}: {}",
                contentTypeOf(part), unreadable.getClass().getName(), unreadable.getMessage(), unreadable);
            return null;
        }
    }

    /**
     * Three rules, checked in order. An attachment disposition counts, and so does any non-blank
     * filename. An inline disposition counts only for non-text types, so an inline image is an
     * attachment but inline text/plain without a filename stays body text.
     */
    private static boolean isAttachment(Part part) throws MessagingException {
        String disposition = part.getDisposition();
        if (Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
            return true;
        }
        String fileName = part.getFileName();
        if (fileName != null && !fileName.isBlank()) {
            return true;
        }
        return Part.INLINE.equalsIgnoreCase(disposition) && !part.isMimeType("text/*");
    }

    private static MailboxRemoteAttachment attachment(Part part, String path) throws MessagingException {
        String contentId = null;
        if (part instanceof MimePart mime) {
            // Content-ID "<logo@x>" is stored as "logo@x".
            contentId = strip(first(mime.getHeader("Content-ID")));
        }
        // getSize is the part's size as reported by the library, which gives -1 when it cannot
        // tell.
        return new MailboxRemoteAttachment(
            path,
            fileName(part),
            contentType(part),
            part.getSize(),
            contentId,
            Part.INLINE.equalsIgnoreCase(part.getDisposition())
        );
    }

    private static String fileName(Part part) throws MessagingException {
        String value = MailboxHeaderWords.decode(part.getFileName());
        // A blank or missing decoded name becomes null; otherwise it is trimmed.
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * "Text/HTML; charset=utf-8" becomes "text/html"; a missing or blank header becomes
     * application/octet-stream.
     */
    private static String contentType(Part part) throws MessagingException {
        String value = part.getContentType();
        if (value == null || value.isBlank()) {
            return "application/octet-stream";
        }
        int cut = value.indexOf(';');
        return (cut < 0 ? value : value.substring(0, cut)).trim().toLowerCase(Locale.ROOT);
    }

    private static String strip(String contentId) {
        if (contentId == null) {
            return null;
        }
        String value = contentId.trim();
        // "<>" has length 2 and is returned unchanged; only a non-empty id inside the brackets is
        // unwrapped.
        if (value.startsWith("<") && value.endsWith(">") && value.length() > 2) {
            return value.substring(1, value.length() - 1);
        }
        return value.isEmpty() ? null : value;
    }

    private static String contentText(Part part, int max) throws MessagingException, IOException {
        try {
            // A part declaring US-ASCII is read as a decoded stream instead of getContent.
            // MailboxLenientMime.text then reads ASCII labels as UTF-8, so 8-bit bytes in a
            // mislabelled part are kept.
            Object value = MailboxLenientMime.declaresAscii(part) ? part.getInputStream() : part.getContent();
            if (value instanceof String string) {
                // The limit is compared with the string's UTF-8 length, not its character count.
                if (string.getBytes(StandardCharsets.UTF_8).length > max) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
                }
                return string;
            }
            if (value instanceof InputStream stream) {
                // Reading max + 1 bytes separates "exactly max", which passes, from "more than
                // max", which throws. With MAX_TEXT_BYTES, 5,242,880 bytes pass and 5,242,881
                // fail.
                byte[] bytes = stream.readNBytes(max + 1);
                if (bytes.length > max) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
                }
                return MailboxLenientMime.text(bytes, part);
            }
            String result = value == null ? null : value.toString();
            if (result != null && result.getBytes(StandardCharsets.UTF_8).length > max) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
            }
            return result;
        } catch (MessagingException | IOException strict) {
            // The strict read failed; decode the part's bytes leniently instead.
            byte[] bytes = MailboxLenientMime.decodedBytes(part, max + 1);
            // The lenient fallback is also asked for max + 1. Its reader may return somewhat more
            // than that, but anything over max throws here just like the strict path.
            if (bytes.length > max) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
            }
            return MailboxLenientMime.text(bytes, part);
        }
    }

    private static List<MailboxResponses.Address> recipientsOf(Message message, Message.RecipientType type, String charset) throws MessagingException {
        return addresses(message.getRecipients(type), charset);
    }

    /**
     * The message's declared charset, used to repair raw 8-bit headers;
     * {@code null} when absent or unreadable.
     */
    private static String charsetOf(Message message) {
        // A header that ContentType cannot parse gives null, which leaves header repair without a
        // charset.
        try {
            String type = message.getContentType();
            return type == null ? null : new ContentType(type).getParameter("charset");
        } catch (MessagingException | RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * A null array gives an empty list, and null entries are skipped. A non-Internet address keeps
     * its toString form with no display name.
     */
    private static List<MailboxResponses.Address> addresses(Address[] values, String charset) {
        if (values == null) {
            return List.of();
        }
        List<MailboxResponses.Address> result = new ArrayList<>();
        for (Address value : values) {
            if (value instanceof InternetAddress internet) {
                result.add(new MailboxResponses.Address(internet.getAddress(),
                    MailboxHeaderWords.repairRaw8bit(internet.getPersonal(), charset)));
            } else if (value != null) {
                result.add(new MailboxResponses.Address(value.toString(), null));
            }
        }
        return result;
    }

    private static Instant instant(Date value) {
        return value == null ? null : value.toInstant();
    }

    /** The headers collected into the message's service header map. */
    private static final List<String> SERVICE_HEADERS = List.of(
        "Auto-Submitted",
        "Precedence",
        "List-Id",
        "List-Unsubscribe",
        "List-Unsubscribe-Post",
        "Disposition-Notification-To",
        "X-Autoreply",
        "X-Autorespond",
        "X-Layers-Forward-Hops");

    /**
     * The non-blank service headers present, keyed by lower-case name; a
     * header that cannot be read is skipped.
     */
    private static Map<String, String> serviceHeaders(Message message) {
        // Keys are lower-cased, so "List-Id" is stored as "list-id". Only the first value of a
        // repeated header is kept.
        Map<String, String> found = new LinkedHashMap<>();
        for (String name : SERVICE_HEADERS) {
            try {
                String value = first(message.getHeader(name));
                if (value != null && !value.isBlank()) {
                    found.put(name.toLowerCase(Locale.ROOT), value);
                }
            } catch (MessagingException ignored) {
                // skip the unreadable header, keep the others
            }
        }
        // The copy is unmodifiable, which is why withBounce copies again before adding keys.
        return Map.copyOf(found);
    }

    /**
     * For a {@code multipart/report} delivery notification, adds the
     * {@code Message-ID} of the returned message under {@link #BOUNCE_OF}
     * and the diagnostic reason under {@link #BOUNCE_DETAIL}. Anything that
     * cannot be read leaves the headers unchanged.
     */
    private static Map<String, String> withBounce(Map<String, String> headers, Message message) {
        // The report's parts are scanned in order. A delivery-status part sets the detail, with a
        // later one replacing an earlier one. A text/rfc822-headers part always sets the original
        // id. A returned message/rfc822 sets it only while no id has been found yet.
        try {
            if (!message.isMimeType("multipart/report")) {
                return headers;
            }
            if (!(message.getContent() instanceof Multipart report)) {
                return headers;
            }
            String original = null;
            String detail = null;
            for (int i = 0; i < report.getCount(); i++) {
                BodyPart part = report.getBodyPart(i);
                if (part.isMimeType("message/delivery-status")) {
                    detail = diagnostic(reportText(part));
                } else if (part.isMimeType("text/rfc822-headers")) {
                    original = headerValue(reportText(part), "Message-ID");
                } else if (part.isMimeType("message/rfc822") && original == null) {
                    Object nested = part.getContent();
                    if (nested instanceof Message returned) {
                        original = first(returned.getHeader("Message-ID"));
                    }
                }
            }
            // Without an original Message-ID nothing is added, even when a diagnostic was found.
            if (original == null || original.isBlank()) {
                return headers;
            }
            Map<String, String> result = new LinkedHashMap<>(headers);
            result.put(BOUNCE_OF, original.trim());
            if (detail != null && !detail.isBlank()) {
                result.put(BOUNCE_DETAIL, detail);
            }
            return Map.copyOf(result);
        } catch (MessagingException | IOException | RuntimeException unreadable) {
            // not readable as a report; keep the headers as they are
            return headers;
        }
    }

    private static String reportText(Part part) throws MessagingException, IOException {
        // Each report part is capped at MAX_REPORT_BYTES, 65,536 bytes, before decoding.
        byte[] bytes = MailboxLenientMime.decodedBytes(part, MAX_REPORT_BYTES);
        // Report text is always read as UTF-8, up to MAX_REPORT_BYTES before decoding (four times
        // that of a base64 or quoted-printable section).
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The reason from {@code Diagnostic-Code} (after its type, at most 1000
     * characters), else {@code "Status "} followed by the status, else
     * {@code null}.
     */
    static String diagnostic(String report) {
        // "Diagnostic-Code: smtp; 550 5.1.1 User unknown" gives "550 5.1.1 User unknown". With no
        // Diagnostic-Code, "Status: 5.1.1" gives "Status 5.1.1".
        String code = headerValue(report, "Diagnostic-Code");
        if (code != null) {
            int semicolon = code.indexOf(';');
            String value = (semicolon >= 0 ? code.substring(semicolon + 1) : code).trim();
            return value.length() > 1_000 ? value.substring(0, 1_000) : value;
        }
        String status = headerValue(report, "Status");
        return status == null ? null : "Status " + status.trim();
    }

    /**
     * One field of a header block, matched case-insensitively, with folded
     * lines rejoined; {@code null} when absent.
     */
    static String headerValue(String block, String name) {
        if (block == null) {
            return null;
        }
        // Splits on both LF and CRLF line ends.
        String[] lines = block.split("\r?\n");
        String prefix = name.toLowerCase(Locale.ROOT) + ":";
        for (int i = 0; i < lines.length; i++) {
            // The colon is part of the prefix, so "Status" does not match "Status-Extra:". A space
            // before the colon also prevents a match. Only the first matching line is used.
            if (!lines[i].toLowerCase(Locale.ROOT).startsWith(prefix)) {
                continue;
            }
            StringBuilder value = new StringBuilder(lines[i].substring(prefix.length()).trim());
            // Lines beginning with whitespace continue the field. "Diagnostic-Code: smtp; 550"
            // followed by "  mailbox full" gives "smtp; 550 mailbox full".
            while (i + 1 < lines.length && !lines[i + 1].isEmpty() && Character.isWhitespace(lines[i + 1].charAt(0))) {
                value.append(' ').append(lines[++i].trim());
            }
            return value.toString();
        }
        return null;
    }

    /**
     * Null or empty gives null; for a repeated header only the first value is used.
     */
    private static String first(String[] values) {
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * A mutable holder shared across one readParts walk. calendar is overwritten by each calendar
     * leaf, text and html keep the first non-null value, and attachments are kept in walk order.
     */
    private static final class Parts {
        private String calendar;
        private String text;
        private String html;
        private final List<MailboxRemoteAttachment> attachments = new ArrayList<>();
    }
}
