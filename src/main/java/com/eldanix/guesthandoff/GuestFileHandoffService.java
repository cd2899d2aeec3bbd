/*
 * Accepts an Office Open XML upload from a guest, holds it under a random code for 24 hours, and
 * lets a signed-in user turn that code into a copy in their own account. issue validates type,
 * size and package content, sweeps expired rows, enforces a shared cap on unclaimed bytes, then
 * stores the row keyed by the SHA-256 of the code, inline unless an optional Blobs backend takes
 * larger files. peek and claim find rows by the same hash; claim reserves the row atomically in
 * the store, copies the content, clears it, then records analytics and notifies listeners. A
 * repeat claim by the same user is answered from the linked attachment.
 */
package com.eldanix.guesthandoff;

import com.eldanix.analytics.SignupAttribution;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.security.UntrustedOoxmlPolicy;
import com.eldanix.service.ProductAnalyticsService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;

public class GuestFileHandoffService {

    public static final Duration TTL = Duration.ofHours(24);
    /**
     * Lower-case extensions accepted on upload; extension() returns null for anything else, which
     * issue turns into a 400 and which makes peek answer 404.
     */
    static final Set<String> EXTENSIONS = Set.of("docx", "xlsx", "xlsm", "pptx");
    /**
     * The ZIP local-file header signature; every accepted extension is a ZIP package, so bytes not
     * starting with it are refused before the heavier package scan.
     */
    private static final byte[] ZIP = {'P', 'K', 3, 4};
    /**
     * Files strictly larger than 1,048,576 bytes go to Blobs when one is set; a file of exactly
     * that size stays inline.
     */
    public static final long INLINE_MAX = 1024 * 1024L;

    /**
     * Optional external storage for large contents: put returns the key saved in the row, get may
     * be empty, and delete errors are swallowed by deleteBlob.
     */
    public interface Blobs {
        String put(byte[] bytes, String ext) throws Exception;

        Optional<byte[]> get(String key) throws Exception;

        void delete(String key) throws Exception;
    }

    private Blobs blobs;

    /**
     * Set after construction; while blobs is null every file is stored inline, and a row holding
     * only a content key reads as gone at claim time.
     */
    public GuestFileHandoffService withBlobs(Blobs blobs) {
        this.blobs = blobs;
        return this;
    }

    private final GuestFileHandoffStore store;
    private final GuestTemplateCopyService copies;
    private final ObjectProvider<ProductAnalyticsService> analytics;
    private final Clock clock;
    private final long maxBytes;
    /**
     * Ceiling on the summed size of all unclaimed, unexpired rows across guests, checked in issue
     * after the per-file maxBytes limit.
     */
    private final long pendingCapBytes;
    private final ObjectProvider<ClaimedFileListener> listeners;
    private final SecureRandom random = new SecureRandom();

    /**
     * Invoked after a first claim that produced an attachment; runtime exceptions from each
     * listener are swallowed, so one failing listener neither stops the others nor fails the
     * claim.
     */
    public interface ClaimedFileListener {
        void claimed(UUID userId, UUID attachmentId, String ext, String fromTag);
    }
    /**
     * Package limits of 200 MiB and 10,000 passed to the policy; issue maps its violation codes
     * onto handoff error codes.
     */
    private final UntrustedOoxmlPolicy packagePolicy = new UntrustedOoxmlPolicy(200L * 1024 * 1024, 10_000);

    public GuestFileHandoffService(GuestFileHandoffStore store,
                                   GuestTemplateCopyService copies,
                                   ObjectProvider<ProductAnalyticsService> analytics,
                                   Clock clock,
                                   long maxBytes,
                                   long pendingCapBytes) {
        // Delegates with null listeners, so notifyClaimed returns without doing anything.
        this(store, copies, analytics, clock, maxBytes, pendingCapBytes, null);
    }

    public GuestFileHandoffService(GuestFileHandoffStore store,
                                   GuestTemplateCopyService copies,
                                   ObjectProvider<ProductAnalyticsService> analytics,
                                   Clock clock,
                                   long maxBytes,
                                   long pendingCapBytes,
                                   ObjectProvider<ClaimedFileListener> listeners) {
        this.listeners = listeners;
        this.store = store;
        this.copies = copies;
        this.analytics = analytics;
        this.clock = clock;
        this.maxBytes = maxBytes;
        this.pendingCapBytes = pendingCapBytes;
    }

    public record Issued(String code, Instant expiresAt) {}

    public record Peek(String fileName, String kind, Instant expiresAt) {}

    /**
     * again is true when the result comes from an earlier claim by the same user; the two-argument
     * form marks a first claim.
     */
    public record Claimed(GuestTemplateCopyService.Copy copy, String ext, boolean again) {
        public Claimed(GuestTemplateCopyService.Copy copy, String ext) {
            this(copy, ext, false);
        }
    }

    /**
     * Carries an HTTP-style status and a stable error code; the exception message is the code.
     */
    public static class Rejected extends RuntimeException {
        public final int status;
        public final String code;

        public Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    public Issued issue(String rawName, byte[] bytes, String from, String template) {
        return issue(rawName, bytes, from, template, null);
    }

    /**
     * Cheap checks (extension, ZIP signature, size) run before the package scan. expire(now) also
     * deletes offloaded blobs of expired rows before the cap check. Example: with pendingCapBytes
     * 10,000,000 and 9,500,000 already pending, a 600,000-byte upload gives 9,600,000... no,
     * 10,100,000 and is refused with 429.
     */
    public Issued issue(String rawName,
                        byte[] bytes,
                        String from,
                        String template,
                        String allowedVbaProjectSha256) {
        String ext = extension(rawName);
        if (ext == null || bytes == null || !startsWithZip(bytes)) {
            throw new Rejected(400, "ERR_HANDOFF_FILE_TYPE");
        }
        if (bytes.length > maxBytes) {
            throw new Rejected(413, "ERR_HANDOFF_TOO_LARGE");
        }

        try {
            packagePolicy.verify(bytes, allowedVbaProjectSha256);
        } catch (UntrustedOoxmlPolicy.Violation v) {
            // Only the archive-limit and active-content violations keep distinct codes; any other
            // violation becomes a file-type error, keeping the policy's own status.
            String code = switch (v.code) {
                case "ERR_DRAFT_ARCHIVE_LIMIT" -> "ERR_HANDOFF_ARCHIVE_LIMIT";
                case "ERR_DRAFT_ACTIVE_CONTENT" -> "ERR_HANDOFF_ACTIVE_CONTENT";
                default -> "ERR_HANDOFF_FILE_TYPE";
            };
            throw new Rejected(v.status, code);
        }

        Instant now = clock.instant();
        expire(now);
        if (store.pendingBytes(now) + bytes.length > pendingCapBytes) {
            throw new Rejected(429, "ERR_HANDOFF_LIMIT");
        }

        // Only the hash of the code is stored, so the plain code returned in Issued is the only
        // way to reach the row later.
        String code = randomCode();
        // Values SignupAttribution does not accept are stored as null; analytics then report from
        // as organic.
        String cleanFrom = SignupAttribution.fromTag(from).orElse(null);
        String cleanTemplate = SignupAttribution.marker(template).orElse(null);
        Instant expires = now.plus(TTL);
        String key = null;
        // If the blob write fails nothing is inserted and the caller gets 503.
        if (blobs != null && bytes.length > INLINE_MAX) {
            try {
                key = blobs.put(bytes, ext);
            } catch (Exception e) {
                throw new Rejected(503, "ERR_HANDOFF_STORAGE");
            }
        }
        // Exactly one of content and key is written: the bytes when no blob key was produced,
        // otherwise null with the key.
        store.insert(hash(code), fileName(rawName, ext), ext, bytes.length,
                key == null ? bytes : null, key, cleanFrom, cleanTemplate, now, expires);
        record(null, "handoff_file_issued", ext, cleanFrom, cleanTemplate);
        return new Issued(code, expires);
    }

    /**
     * Malformed, unknown, claimed, emptied, expired and unexpected-extension codes all give the
     * same 404, so the answer does not reveal which case applied.
     */
    public Peek peek(String code) {
        if (!wellFormed(code)) throw new Rejected(404, "ERR_HANDOFF_NOT_FOUND");
        GuestFileHandoffStore.Pending row =
                store.pending(hash(code), clock.instant())
                        .orElseThrow(() -> new Rejected(404, "ERR_HANDOFF_NOT_FOUND"));
        String ext = EXTENSIONS.contains(row.ext()) ? row.ext() : null;
        if (ext == null) throw new Rejected(404, "ERR_HANDOFF_NOT_FOUND");
        return new Peek(shortName(row.fileName(), ext), ext, row.expiresAt());
    }

    static final int PEEK_NAME_MAX = 80;

    /**
     * Strips any path, drops a case-insensitive matching extension, replaces reserved and control
     * characters with spaces, collapses whitespace, then truncates with an ellipsis. Example: a
     * 100-char base with docx has room 75, is cut to 74 chars plus an ellipsis, and with .docx
     * totals 80.
     */
    static String shortName(String stored, String ext) {
        String name = stored == null ? "" : stored.replaceAll("^.*[\\\\/]", "");
        String base = name.toLowerCase(Locale.ROOT).endsWith("." + ext)
                ? name.substring(0, name.length() - ext.length() - 1)
                : name;
        base = base.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ").trim();
        if (base.isEmpty()) base = "document";
        int room = PEEK_NAME_MAX - ext.length() - 1;
        if (base.length() > room) {
            int cut = room - 1;
            // If the last kept char is a high surrogate its low half would be dropped, so the cut
            // moves back one to keep the pair whole.
            if (Character.isHighSurrogate(base.charAt(cut - 1))) cut--;
            base = base.substring(0, cut).trim() + "…";
        }
        return base + "." + ext;
    }

    /**
     * store.claim is the single atomic step that decides a first claim; when it updates nothing,
     * again() works out why. A failure reading or copying the content releases the claim so the
     * same user can retry, while unreadable content (blob gone or no Blobs) clears the row and
     * gives 410. Content and blob are removed only after the copy succeeds.
     */
    public Claimed claim(String code, UUID userId) throws Exception {
        if (!wellFormed(code) || userId == null) throw new Rejected(404, "ERR_HANDOFF_NOT_FOUND");
        String hash = hash(code);
        if (!store.claim(hash, userId, clock.instant())) {
            return again(hash, userId);
        }
        GuestFileHandoffStore.Row row =
                store.claimed(hash, userId)
                        .orElseThrow(() -> new Rejected(404, "ERR_HANDOFF_NOT_FOUND"));
        byte[] content;
        try {
            content = content(row);
        } catch (Exception e) {
            store.release(hash, userId);
            throw e;
        }
        if (content == null) {
            store.dropContent(hash);
            throw new Rejected(410, "ERR_HANDOFF_EXPIRED");
        }
        GuestTemplateCopyService.Copy copy;
        try {
            copy = copies.copyFile(userId, row.fileName(), mediaType(row.ext()), content);
        } catch (Exception e) {
            store.release(hash, userId);
            throw e;
        }
        store.dropContent(hash);
        deleteBlob(row.contentKey());
        // Linking is best effort: if it fails the claim still succeeds, but a later repeat claim
        // finds no attachment and no content and gets 410 ERR_HANDOFF_FILE_GONE.
        if (copy != null && copy.attachmentId() != null) {
            try {
                store.linkAttachment(hash, userId, copy.attachmentId());
            } catch (RuntimeException ignored) {
            }
        }
        record(userId, "handoff_file_claimed", row.ext(), row.fromTag(), row.template());
        notifyClaimed(userId, copy == null ? null : copy.attachmentId(),
                row.ext(), row.fromTag());
        return new Claimed(copy, row.ext());
    }

    /**
     * No row gives 404; a row never claimed (expired or emptied) gives 410 expired; another user's
     * claim gives 410 used; this user's claim with content still present and no attachment means
     * the first claim has not finished, giving 409; otherwise the existing copy is returned with
     * again set.
     */
    private Claimed again(String hash, UUID userId) {
        GuestFileHandoffStore.State state =
                store.state(hash).orElseThrow(() -> new Rejected(404, "ERR_HANDOFF_NOT_FOUND"));
        if (state.claimedBy() == null) {
            throw new Rejected(410, "ERR_HANDOFF_EXPIRED");
        }
        if (!state.claimedBy().equals(userId.toString())) {
            throw new Rejected(410, "ERR_HANDOFF_USED");
        }
        if (state.attachmentId() == null) {
            if (state.hasContent()) throw new Rejected(409, "ERR_HANDOFF_BUSY");
            throw new Rejected(410, "ERR_HANDOFF_FILE_GONE");
        }
        GuestTemplateCopyService.Copy copy =
                copies.existing(userId, state.attachmentId())
                        .orElseThrow(() -> new Rejected(410, "ERR_HANDOFF_FILE_GONE"));
        // Falls back to the copy's file name when the stored ext is not accepted; that fallback
        // can still be null.
        String ext = EXTENSIONS.contains(state.ext()) ? state.ext()
                : extension(copy.fileName());
        return new Claimed(copy, ext, true);
    }

    /**
     * Inline bytes come first; otherwise fetches from Blobs, treating a missing key, absent
     * backend, missing object or zero-length object as null, which claim turns into 410.
     */
    private byte[] content(GuestFileHandoffStore.Row row) throws Exception {
        if (row.content() != null) return row.content();
        if (row.contentKey() == null || blobs == null) return null;
        return blobs.get(row.contentKey()).filter(b -> b.length > 0).orElse(null);
    }

    private void deleteBlob(String key) {
        if (key == null || blobs == null) return;
        try {
            blobs.delete(key);
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes the blob objects for keys the store reports as expired; delete errors are ignored,
     * so a failed delete leaves its object in storage.
     */
    private void expire(Instant now) {
        for (String key : store.expire(now)) {
            deleteBlob(key);
        }
    }

    private void notifyClaimed(UUID userId, UUID attachmentId, String ext, String fromTag) {
        if (listeners == null || attachmentId == null) return;
        listeners.orderedStream().forEach(l -> {
            try {
                l.claimed(userId, attachmentId, ext, fromTag);
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Takes the text after the last dot, trimmed and lower-cased: "Report.DOCX " gives docx,
     * "a.tar.gz" gives null, and a name without a dot gives null.
     */
    static String extension(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        String ext = name.substring(dot + 1).trim().toLowerCase(Locale.ROOT);
        return EXTENSIONS.contains(ext) ? ext : null;
    }

    /**
     * Requires a dot after the last path separator, which issue ensures by calling extension
     * first; the raw extension is replaced by the normalized ext and the base is capped at 120
     * chars.
     */
    static String fileName(String raw, String ext) {
        String base = raw.replaceAll("^.*[\\\\/]", "");
        base = base.substring(0, base.lastIndexOf('.'));
        base = base.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ").trim();
        if (base.isEmpty()) base = "document";
        if (base.length() > 120) base = base.substring(0, 120).trim();
        return base + "." + ext;
    }

    static String mediaType(String ext) {
        return switch (ext) {
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "xlsm" -> "application/vnd.ms-excel.sheet.macroEnabled.12";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            default -> "application/octet-stream";
        };
    }

    /**
     * randomCode yields 43 characters (32 bytes, unpadded URL-safe Base64), inside the accepted 40
     * to 64 range; anything else is refused before hashing or any store query.
     */
    static boolean wellFormed(String code) {
        return code != null && code.matches("[A-Za-z0-9_-]{40,64}");
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, 64 chars long, used as the row key by every store
     * call.
     */
    static String hash(String code) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(code.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean startsWithZip(byte[] bytes) {
        if (bytes.length < ZIP.length) return false;
        for (int i = 0; i < ZIP.length; i++) {
            if (bytes[i] != ZIP[i]) return false;
        }
        return true;
    }

    private String randomCode() {
        byte[] buf = new byte[32];
        random.nextBytes(buf);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }

    /**
     * Best effort: an absent service or any runtime error is ignored so issuing and claiming never
     * fail on telemetry; issue events carry a null user and template is omitted when null.
     */
    private void record(UUID userId, String type, String ext,
                        String from, String template) {
        ProductAnalyticsService service = analytics.getIfAvailable();
        if (service == null) return;
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("ext", ext);
            data.put("from", from != null ? from : "organic");
            if (template != null) data.put("template", template);
            long now = clock.millis();
            TelemetryEventDTO event = new TelemetryEventDTO();
            event.setType(type);
            event.setTsMs(now);
            event.setReceivedAtMs(now);
            event.setServer(true);
            event.setData(data);
            service.recordTelemetryEvents(userId, null, null, List.of(event));
        } catch (RuntimeException ignored) {
        }
    }
}
