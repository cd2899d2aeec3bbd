/*
 * Validates a mail attachment and opens it as a viewer draft. For a tracked reply it also saves
 * the file to a verified account's drive and wraps the open link in a live object whose URL
 * carries the provider. Collaborators come in as five functional interfaces, and every failure is
 * raised as Rejected, carrying an HTTP status and an error code as its message. Checks on provider
 * and file run before any collaborator is called, so bad input causes no side effects.
 */
package com.eldanix.mailintegration;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Mail-client workflow for turning a received document into a tracked, transferable object. */
public class MailIntegrationService {
    /**
     * 10 MiB, that is 10,485,760 bytes. The controller uses the same value for its pre-read check.
     */
    public static final int MAX_BYTES = 10 * 1024 * 1024;
    /**
     * Returned unchanged as "footer" in each tracked-reply response.
     */
    public static final String FOOTER = "Отправлено через Layers — открыть, заполнить, подписать бесплатно";
    /**
     * Compared after strip and lowercasing, so " Gmail " is accepted as "gmail".
     */
    private static final Set<String> PROVIDERS = Set.of("outlook", "gmail");
    private static final Set<String> EXTENSIONS = Set.of("docx", "xlsx", "pdf");
    private final Opener opener;
    private final Accounts accounts;
    private final Drive drive;
    private final LiveObjects liveObjects;
    private final Events events;

    @FunctionalInterface public interface Opener { Opened open(String fileName, String mime, byte[] bytes, String provider); }
    @FunctionalInterface public interface Accounts { Account verified(String ticket); }
    @FunctionalInterface public interface Drive { UUID save(Account account, String fileName, String mime, byte[] bytes); }
    @FunctionalInterface public interface LiveObjects { String create(Account account, UUID attachmentId, String url); }
    @FunctionalInterface public interface Events { void emit(String type, String provider, String sessionId); }

    public record Opened(String draftId, String token, String openUrl) {}
    public record Account(UUID id) {}
    /**
     * The status is the HTTP status the controller sends, and the message is the error code.
     */
    public static class Rejected extends RuntimeException { public final int status; public Rejected(int status, String code) { super(code); this.status = status; } }

    public MailIntegrationService(
            Opener opener, Accounts accounts, Drive drive, LiveObjects liveObjects, Events events) {
        this.opener = opener;
        this.accounts = accounts;
        this.drive = drive;
        this.liveObjects = liveObjects;
        this.events = events;
    }

    public Map<String, Object> openAttachment(
            String fileName, String mime, byte[] bytes, String provider, String sessionId) {
        // The provider is checked first, so a bad provider gives 400 even when the file is also
        // invalid.
        String chosenProvider = provider(provider);
        File verified = file(fileName, mime, bytes);
        Opened opened = opener.open(verified.name(), verified.mime(), verified.bytes(), chosenProvider);
        // The event is emitted only after the opener succeeds, and the session id is trimmed or
        // nulled first.
        events.emit("mail_attachment_opened", chosenProvider, cleanSession(sessionId));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("openUrl", opened.openUrl());
        out.put("fileName", verified.name());
        // "kind" is the lowercased extension, so it is one of docx, xlsx or pdf.
        out.put("kind", verified.extension());
        return out;
    }

    public Map<String, Object> trackedReply(Map<String, Object> body) {
        if (body == null) throw new Rejected(400, "ERR_MAIL_BODY");
        String provider = provider(text(body, "from"));
        File verified = decodedFile(body);
        // The ticket is checked only after the file is decoded and validated, so malformed input
        // never reaches an account lookup or registration.
        Account account = accounts.verified(text(body, "ticket"));
        // The draft is opened before the drive copy, because its open URL is needed to create the
        // live object.
        Opened opened = opener.open(verified.name(), verified.mime(), verified.bytes(), provider);
        UUID attachmentId = drive.save(account, verified.name(), verified.mime(), verified.bytes());
        String publicUrl = liveObjects.create(account, attachmentId, opened.openUrl());
        String tracked = publicUrl + (publicUrl.contains("?") ? "&" : "?") + "from=" + provider;
        events.emit("mail_reply_tracked", provider, cleanSession(text(body, "sid")));
        return Map.of("url", tracked, "openUrl", opened.openUrl(), "footer", FOOTER);
    }

    private static File decodedFile(Map<String, Object> body) {
        String content = text(body, "file");
        if (content == null || content.isBlank()) throw new Rejected(400, "ERR_MAIL_FILE");
        int comma = content.indexOf(',');
        // A data-URL prefix is dropped: "data:application/pdf;base64,AAAA" becomes "AAAA". Text
        // without "data:" is decoded as it stands.
        if (content.startsWith("data:") && comma > 0) content = content.substring(comma + 1);
        // The encoded text is bounded before decoding. The decoded byte count is checked again in
        // file().
        if (content.length() > 13981024) throw new Rejected(413, "ERR_MAIL_SIZE");
        final byte[] bytes;
        // Only surrounding whitespace is stripped. The basic decoder rejects inner line breaks or
        // any other character outside the alphabet, which gives 400.
        try { bytes = Base64.getDecoder().decode(content.strip()); }
        catch (IllegalArgumentException invalid) { throw new Rejected(400, "ERR_MAIL_FILE"); }
        return file(text(body, "fileName"), text(body, "mime"), bytes);
    }

    private static File file(String rawName, String declaredMime, byte[] bytes) {
        String name = safeName(rawName);
        String extension = extension(name);
        // The extension is lowercased, so "Report.PDF" passes as pdf. A name check fails before
        // any check on the bytes.
        if (!EXTENSIONS.contains(extension)) throw new Rejected(415, "ERR_MAIL_FILE_TYPE");
        if (bytes == null || bytes.length == 0) throw new Rejected(400, "ERR_MAIL_FILE");
        if (bytes.length > MAX_BYTES) throw new Rejected(413, "ERR_MAIL_SIZE");
        // Parameters after ';' are dropped: "application/pdf; charset=x" becomes
        // "application/pdf". A declared type is otherwise kept and is not compared with the
        // extension.
        String mime = declaredMime == null ? "" : declaredMime.strip().split(";", 2)[0];
        // A blank or generic octet-stream type is replaced by the type implied by the extension.
        if (mime.isBlank() || "application/octet-stream".equalsIgnoreCase(mime)) mime = mediaType(extension);
        return new File(name, extension, mime, bytes);
    }

    private static String provider(String raw) {
        String value = raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT);
        if (!PROVIDERS.contains(value)) throw new Rejected(400, "ERR_MAIL_PROVIDER");
        return value;
    }

    private static String safeName(String raw) {
        // Backslashes become slashes so Windows paths are cut too: "C:\docs\a.pdf" ends as
        // "a.pdf". Control characters are removed after the cut.
        String value = raw == null ? "" : raw.strip().replace('\\', '/');
        value = value.substring(value.lastIndexOf('/') + 1).replaceAll("[\\p{Cntrl}]", "");
        // A name without a dot is refused here. A name ending in a dot passes but gets an empty
        // extension, which file() rejects.
        if (value.isBlank() || value.length() > 160 || !value.contains(".")) {
            throw new Rejected(415, "ERR_MAIL_FILE_TYPE");
        }
        return value;
    }

    private static String extension(String name) {
        // Uses the last dot: "a.tar.pdf" gives "pdf".
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String mediaType(String extension) {
        return switch (extension) {
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                // Only pdf reaches the default, since file() has already limited extensions to
                // three.
                default -> "application/pdf";
        };
    }

    private static String cleanSession(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String value = raw.strip();
        // Blank input gives null. Longer ids are cut to their first 128 characters.
        return value.length() > 128 ? value.substring(0, 128) : value;
    }

    private static String text(Map<String, Object> body, String key) {
        Object value = body.get(key);
        // Non-string JSON values are turned into text, so a numeric "sid" is accepted.
        return value == null ? null : String.valueOf(value);
    }

    private record File(String name, String extension, String mime, byte[] bytes) {}
}
