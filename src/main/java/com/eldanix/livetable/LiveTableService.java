/*
 * Publishes .xlsx workbooks as read-only pages under a random 24-character code, lets visitors
 * subscribe by email, and mails batched summaries of changed cells. Codes, owner keys, tokens and
 * emails are looked up only by secret-prefixed SHA-256 hashes. The code, email, unsubscribe token
 * and pending diff are also kept encrypted under per-record contexts so they can be read back
 * later. publish and replace take a workbook from a disk attachment, an inline workbook or a
 * draft, validate it, then store it; updateIfChanged merges cell diffs and pushes the notify time
 * out by DEBOUNCE. page and sendDue first refresh attachment-linked tables, and sendDue then
 * claims due tables, mails every confirmed subscriber and clears the pending diff.
 */
package com.eldanix.livetable;

import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class LiveTableService {
    /**
     * Applies only to non-permanent (guest) tables; permanent tables are stored with no expiry.
     */
    public static final Duration GUEST_TTL = Duration.ofDays(30);
    /**
     * Every content change passes now plus this delay as the next notify time, so a burst of edits
     * collapses into one mail batch.
     */
    public static final Duration DEBOUNCE = Duration.ofMinutes(10);
    /**
     * A repeat request for the same code and email inside this window is ignored without sending
     * mail.
     */
    static final Duration CONFIRMATION_COOLDOWN = Duration.ofHours(1);
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the largest workbook validate accepts.
     */
    static final int MAX_BYTES = 10 * 1024 * 1024;
    /**
     * 62 symbols drawn uniformly, so a 24-character code has 62^24 possible values.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Codes from random(24) always match; any other input is rejected as not found before a store
     * lookup.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9]{24}");
    /**
     * Checked after trimming and lowercasing: 1–100 characters without @ or whitespace, one @,
     * then 1–180 more.
     */
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]{1,100}@[^@\\s]{1,180}$");
    private final LiveTableStore store;
    private final Drafts drafts;
    private final Files files;
    private final Mailer mailer;
    private final AssistantSecretCrypto crypto;
    private final ProductAnalyticsService analytics;
    private final Clock clock;
    /**
     * Trailing slashes are stripped so links built as base + "/l/..." never contain a double
     * slash.
     */
    private final String base;
    /**
     * Prefixed to every hashed string, so stored hashes cannot be recomputed without it.
     */
    private final String secret;

    public interface Drafts {
        File open(String draft, String token);
    }

    /**
     * forOwner is scoped to the owning user; current looks up by id alone and is used when
     * refreshing linked tables.
     */
    public interface Files {
        Optional<File> forOwner(UUID id, UUID owner);
        Optional<File> current(UUID id);
    }

    public interface Mailer {
        void send(String to, String subject, String html, String text, Map<String, String> headers);
    }

    public record File(String name, byte[] content) {
    }

    /**
     * ownerKey is non-null only when a guest table is newly created, and the caller must keep it
     * to manage the table later.
     */
    public record Published(String code, String url, String ownerKey, long version) {
    }

    public record Page(String html, boolean returning, long version, boolean owner) {
    }

    /**
     * Carries an HTTP-style status and a stable error code, which is also the exception message.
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

    /**
     * One generator shared by codes, owner keys and subscription tokens.
     */
    private final SecureRandom random = new SecureRandom();

    public LiveTableService(LiveTableStore store, Drafts drafts, Files files, Mailer mailer,
                            AssistantSecretCrypto crypto, ProductAnalyticsService analytics, Clock clock,
                            String base, String secret) {
        this.store = store;
        this.drafts = drafts;
        this.files = files;
        this.mailer = mailer;
        this.crypto = crypto;
        this.analytics = analytics;
        this.clock = clock;
        this.base = strip(base);
        this.secret = secret;
    }

    /**
     * Signed-in users with an attachmentId get a permanent disk table, reused if one already
     * exists for that attachment; everyone else supplies an inline workbook or a draft.
     */
    public Published publish(Map<String, Object> body, UUID userId) {
        if (body == null) throw new Rejected(400, "ERR_LIVE_TABLE_BODY");
        // Inline workbooks require sign-in, so a guest can only publish through a draft.
        boolean inline = body.get("workbook") instanceof Map;
        if (inline && userId == null) {
            throw new Rejected(401, "ERR_LIVE_TABLE_SIGN_IN");
        }
        String from = clean(String.valueOf(body.getOrDefault("from", userId == null ? "guest" : "disk")), 16);
        UUID attachment = uuid(body.get("attachmentId"));
        // A guest's attachmentId is ignored because a disk source needs a user to scope the file
        // lookup.
        boolean disk = attachment != null && userId != null;
        // Permanent tables never expire and are managed by user id, so they get no owner key.
        boolean permanent = disk || inline;
        File file;
        if (disk) {
            // Publishing the same attachment twice returns the existing code, refreshed to the
            // current file, instead of creating a second table.
            Optional<LiveTableStore.Table> previous = store.findByAttachment(attachment.toString(), userId.toString());
            if (previous.isPresent()) {
                LiveTableStore.Table existing = refresh(previous.get());
                // The code is stored only encrypted; the context includes the hash, so each
                // ciphertext is bound to its row.
                String existingCode = crypto.decrypt("live-table:code:" + existing.codeHash(), existing.codeEnc());
                return new Published(existingCode, base + "/l/" + existingCode, null, existing.version());
            }
            file = files.forOwner(attachment, userId)
                    .orElseThrow(() -> new Rejected(404, "ERR_LIVE_TABLE_FILE"));
        } else {
            // Inline workbook first; when the body carries none, the draft and token fields are
            // tried.
            file = LiveTableWorkbookInput.read(body);
            if (file == null) {
                file = drafts.open(text(body.get("draft")), text(body.get("token")));
            }
        }
        validate(file);
        String code = random(24);
        String ownerKey = permanent ? null : random(43);
        // Only the hash serves as the lookup key; the raw code is never stored in plain form.
        String codeHash = hash(code);
        Instant now = clock.instant();
        String title = clean(text(body.get("title")), 180);
        if (title == null)
            title = file.name() == null ? "Live table" : file.name().replaceFirst("(?i)\\.xlsx$", "");
        // Permanent tables keep a validated edit path or fall back to "/"; guest tables get "/t/"
        // plus the slug, or bare "/t/" when the slug is invalid.
        String editPath = permanent ? safePath(text(body.get("editPath")), "/") : "/t/" + safeSlug(text(body.get("slug")));
        store.insert(new LiveTableStore.Table(
                codeHash,
                crypto.encrypt("live-table:code:" + codeHash, code),
                userId == null ? null : userId.toString(),
                ownerKey == null ? null : hash(ownerKey),
                attachment == null ? null : attachment.toString(),
                title,
                disk ? "disk" : from,
                editPath,
                file.content(),
                hash(file.content()),
                1,
                now,
                now,
                permanent ? null : now.plus(GUEST_TTL),
                null,
                0,
                null
        ));
        event("live_table_published", Map.of("code", code, "from", disk ? "disk" : from));
        return new Published(code, base + "/l/" + code, ownerKey, 1);
    }

    /**
     * The caller must be the owning user or present the owner key; only an owning user may switch
     * the source to an attachment.
     */
    public Published replace(String code, Map<String, Object> body, UUID userId) {
        if (body != null && body.get("workbook") instanceof Map && userId == null) {
            throw new Rejected(401, "ERR_LIVE_TABLE_SIGN_IN");
        }
        LiveTableStore.Table table = table(code);
        boolean owner = userId != null && userId.toString().equals(table.ownerUserId());
        // constant is false when the row has no owner key hash, so a permanent table can be
        // replaced only by its owning user.
        if (!owner && !constant(table.ownerKeyHash(), hash(text(body == null ? null : body.get("ownerKey")))))
            throw new Rejected(403, "ERR_LIVE_TABLE_OWNER");
        UUID attachment = uuid(body == null ? null : body.get("attachmentId"));
        File file;
        // Anyone else who sends an attachmentId falls through to the inline or draft path.
        if (attachment != null && owner) {
            file = files.forOwner(attachment, userId)
                    .orElseThrow(() -> new Rejected(404, "ERR_LIVE_TABLE_FILE"));
        } else {
            file = LiveTableWorkbookInput.read(body);
            if (file == null) {
                file = drafts.open(text(body == null ? null : body.get("draft")), text(body == null ? null : body.get("token")));
            }
        }
        validate(file);
        // The table now follows the file it was replaced with, or none, so a refresh does not load
        // the old file back.
        store.attach(table.codeHash(), attachment != null && owner ? attachment.toString() : null);
        // Identical bytes return early and leave the row and its pending diff untouched.
        updateIfChanged(table, file.content());
        // Re-read so the response carries the version the store holds after the update.
        LiveTableStore.Table latest = table(code);
        // Echoes the owner key the caller sent rather than generating a new one.
        return new Published(code, base + "/l/" + code, body == null ? null : text(body.get("ownerKey")), latest.version());
    }

    /**
     * Renders the latest content, decides ownership, records the visit and emits a view event with
     * timing.
     */
    public Page page(String code, UUID userId, String ownerKey, String visitor, String userAgent, long loadMs) {
        long started = System.nanoTime();
        // Refreshing before rendering lets a viewer see a changed attachment without waiting for
        // sendDue.
        LiveTableStore.Table table = refresh(table(code));
        boolean owner = userId != null && userId.toString().equals(table.ownerUserId())
                || constant(table.ownerKeyHash(), hash(ownerKey));
        // A null visitor is never counted as returning and leaves the store untouched; otherwise
        // the store reports whether this hashed visitor was seen before.
        boolean returning = visitor != null && store.markVisit(table.codeHash(), hash(visitor), clock.instant());
        // The edit link goes only to owners; the last flag tells the renderer the table expires.
        String html = LiveTableWorkbook.render(table.content(), table.title(), "/l/" + code + "/subscribe",
                owner, owner ? table.editPath() : null, table.expiresAt() != null);
        // Takes the larger of the client-reported and the server-measured time, e.g. client 120 ms
        // and server 35 ms gives 120.
        long measured = Math.max(loadMs, (System.nanoTime() - started) / 1_000_000L);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", code);
        data.put("device", mobile(userAgent) ? "mobile" : "desktop");
        data.put("load_ms", measured);
        data.put("returning", returning ? 1 : 0);
        event("live_table_view", data);
        return new Page(html, returning, table.version(), owner);
    }

    /**
     * Stores a pending subscription and mails a confirmation link; the address stays encrypted and
     * is looked up only by hash.
     */
    public void requestSubscription(String code, String rawEmail) {
        LiveTableStore.Table table = table(code);
        String email = rawEmail == null ? "" : rawEmail.trim().toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(email).matches()) throw new Rejected(400, "ERR_LIVE_TABLE_EMAIL");
        String emailHash = hash(email);
        Instant now = clock.instant();
        if (store.subscriptionRequestedRecently(table.codeHash(), emailHash, now.minus(CONFIRMATION_COOLDOWN))) {
            return;
        }
        // The row id is bound into the encryption contexts of the email and the unsubscribe token.
        String id = UUID.randomUUID().toString();
        // The raw confirm token exists only in the mail; the unsubscribe token is kept hashed for
        // lookup and encrypted so sendDue can rebuild its link.
        String confirm = random(43);
        String unsubscribe = random(43);
        store.subscribe(id, table.codeHash(), emailHash,
                crypto.encrypt("live-table:email:" + id, email),
                hash(confirm), hash(unsubscribe),
                crypto.encrypt("live-table:unsubscribe:" + id, unsubscribe), now);
        String link = base + "/l/confirm/" + confirm;
        mailer.send(email,
                "Подтвердите сообщения об изменениях",
                "<p>Подтвердите адрес:</p><p><a href=\"" + link + "\">Сообщать об изменениях</a></p>",
                "Подтвердите адрес: " + link,
                Map.of());
    }

    /**
     * Matches the token by hash; the subscription event fires only when the store confirms.
     */
    public boolean confirm(String token) {
        boolean ok = store.confirm(hash(token), clock.instant());
        if (ok) event("live_table_subscribed", Map.of());
        return ok;
    }

    public boolean unsubscribe(String token) {
        return store.unsubscribe(hash(token), clock.instant());
    }

    public void updateOpened(String code) {
        // Called only for validation: it throws a 404 Rejected for an unknown or malformed code
        // before the event is recorded.
        table(code);
        event("live_table_update_opened", Map.of("code", code));
    }

    /**
     * Returns the number of mails sent, one per confirmed subscriber of each claimed table.
     */
    public int sendDue() {
        // Disk-linked tables are refreshed first so file changes become pending diffs before due
        // tables are selected.
        for (LiveTableStore.Table diskTable : store.diskTables(500)) {
            refresh(diskTable);
        }
        int sent = 0;
        for (LiveTableStore.Table table : store.due(clock.instant(), 100)) {
            // claim is given the notify time read earlier; when it fails, the table is skipped,
            // e.g. because that time has since changed.
            if (table.notifyAfter() == null || !store.claim(table.codeHash(), table.notifyAfter()))
                continue;
            List<String> changes = decodeDiff(table);
            String code = crypto.decrypt("live-table:code:" + table.codeHash(), table.codeEnc());
            // Each change line is HTML-escaped before it goes into the list.
            String list = changes.stream().map(x -> "<li>" + html(x) + "</li>").reduce("", String::concat);
            for (LiveTableStore.Subscription subscription : store.confirmed(table.codeHash())) {
                String email = crypto.decrypt("live-table:email:" + subscription.id(), subscription.emailEnc());
                String unsub = crypto.decrypt("live-table:unsubscribe:" + subscription.id(), subscription.unsubscribeEnc());
                String unsubscribe = base + "/l/unsubscribe/" + unsub;
                mailer.send(email,
                        "Таблица обновилась: " + table.title(),
                        "<p>Что изменилось:</p><ul>" + list + "</ul><p><a href=\"" + base + "/l/" + code
                                + "?updated=1\">Открыть таблицу</a></p><p><a href=\"" + unsubscribe + "\">Отписаться</a></p>",
                        "Что изменилось:\n" + String.join("\n", changes) + "\n" + base + "/l/" + code
                                + "?updated=1\nОтписаться: " + unsubscribe,
                        Map.of("List-Unsubscribe", "<" + unsubscribe + ">",
                                "List-Unsubscribe-Post", "List-Unsubscribe=One-Click"));
                sent++;
            }
            // Runs after the whole subscriber loop, so a failing send propagates before the
            // pending diff is cleared.
            store.clearPending(table.codeHash());
            event("live_table_update_sent", Map.of("code", code, "changed_cells", table.pendingChangedCells()));
        }
        return sent;
    }

    /**
     * Only attachment-linked tables are checked; a hash mismatch with the current file triggers an
     * update and a reload.
     */
    private LiveTableStore.Table refresh(LiveTableStore.Table table) {
        if (table.attachmentId() == null) return table;
        UUID id = uuid(table.attachmentId());
        Optional<File> current = files.current(id);
        if (current.isPresent() && !hash(current.get().content()).equals(table.contentSha())) {
            updateIfChanged(table, current.get().content());
            // The reload goes through the decrypted code because table() takes the raw code and
            // hashes it itself.
            return table(crypto.decrypt("live-table:code:" + table.codeHash(), table.codeEnc()));
        }
        return table;
    }

    /**
     * Merges the new cell diff into the pending one, caps the list at 20 lines plus a summary, and
     * stores content, hash, diff, count and next notify time.
     */
    private void updateIfChanged(LiveTableStore.Table table, byte[] content) {
        String sha = hash(content);
        if (sha.equals(table.contentSha())) return;
        List<String> fresh = LiveTableWorkbook.diff(table.content(), content, 20);
        // Earlier pending lines come first and keep their order; duplicate lines are dropped.
        Set<String> merged = new LinkedHashSet<>(decodeDiff(table));
        merged.addAll(fresh);
        List<String> limited = merged.stream().limit(20).toList();
        // The total counts every change ever reported, including lines that were cut or
        // deduplicated from the list.
        int total = table.pendingChangedCells() + fresh.size();
        if (total > limited.size()) {
            // For example, total 25 with 20 kept lines adds "… и ещё 5", since size() is still 20
            // when the line is added.
            limited = new ArrayList<>(limited) {{
                add("… и ещё " + (total - size()));
            }};
        }
        String diff = crypto.encrypt("live-table:diff:" + table.codeHash(), String.join("\n", limited));
        store.replace(table.codeHash(), content, sha, clock.instant(), diff, total, clock.instant().plus(DEBOUNCE));
    }

    private List<String> decodeDiff(LiveTableStore.Table table) {
        if (table.pendingDiffEnc() == null) return List.of();
        String value = crypto.decrypt("live-table:diff:" + table.codeHash(), table.pendingDiffEnc());
        // An empty or blank decrypted diff yields an empty list rather than one blank line.
        return value.isBlank() ? List.of() : List.of(value.split("\\n"));
    }

    /**
     * Malformed and unknown codes both produce the same 404, and the lookup also receives the
     * current time.
     */
    private LiveTableStore.Table table(String code) {
        if (code == null || !CODE.matcher(code).matches())
            throw new Rejected(404, "ERR_LIVE_TABLE_NOT_FOUND");
        return store.find(hash(code), clock.instant())
                .orElseThrow(() -> new Rejected(404, "ERR_LIVE_TABLE_NOT_FOUND"));
    }

    /**
     * Beyond checking name, size and extension, a throwaway render acts as the parse check; any
     * runtime failure becomes the same 400.
     */
    private void validate(File file) {
        if (file == null || file.content() == null || file.content().length == 0
                || file.content().length > MAX_BYTES || file.name() == null
                || !file.name().toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
            throw new Rejected(400, "ERR_LIVE_TABLE_XLSX");
        }
        try {
            LiveTableWorkbook.render(file.content(), "check", "#", false);
        } catch (RuntimeException bad) {
            throw new Rejected(400, "ERR_LIVE_TABLE_XLSX");
        }
    }

    /**
     * Best-effort telemetry: skipped without analytics, and any runtime failure is swallowed so it
     * never fails the request.
     */
    private void event(String type, Map<String, Object> data) {
        if (analytics == null) return;
        try {
            TelemetryEventDTO e = new TelemetryEventDTO();
            e.setType(type);
            e.setServer(true);
            e.setData(data);
            analytics.recordTelemetryEvents(null, "server", null, List.of(e));
        } catch (RuntimeException ignored) {
        }
    }

    private String random(int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        return out.toString();
    }

    /**
     * null and "" hash alike, because null is replaced by the empty string before prefixing the
     * secret.
     */
    private String hash(String value) {
        return hash((secret + ":" + (value == null ? "" : value)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SHA-256 is required on every Java platform, so the checked exception is only wrapped.
     */
    private static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Compares in time independent of where the strings differ; null on either side is false.
     */
    private static boolean constant(String left, String right) {
        return left != null && right != null && MessageDigest.isEqual(
                left.getBytes(StandardCharsets.US_ASCII), right.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Anything that does not parse as a UUID, including non-strings, becomes null instead of an
     * error.
     */
    private static UUID uuid(Object raw) {
        try { return raw == null ? null : UUID.fromString(String.valueOf(raw)); } catch (Exception bad) { return null; }
    }

    private static String text(Object raw) { return raw == null ? null : String.valueOf(raw); }

    /**
     * Trims, maps blank to null, and cuts to max characters, e.g. "  abc  " with max 2 gives "ab".
     */
    private static String clean(String value, int max) {
        if (value == null) return null;
        String s = value.trim();
        return s.isEmpty() ? null : s.substring(0, Math.min(max, s.length()));
    }

    private static String strip(String value) { return value == null ? "" : value.replaceAll("/+$", ""); }

    /**
     * Must start with a letter or digit, then up to 119 letters, digits or hyphens; anything else
     * becomes "".
     */
    private static String safeSlug(String value) {
        return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9-]{0,119}") ? value : "";
    }

    /**
     * Accepts only site-relative paths up to 255 characters; "//" prefixes and CR or LF characters
     * fall back.
     */
    private static String safePath(String value, String fallback) {
        return value != null && value.length() <= 255 && value.startsWith("/") && !value.startsWith("//")
                && !value.contains("\r") && !value.contains("\n") ? value : fallback;
    }

    private static boolean mobile(String ua) {
        String u = ua == null ? "" : ua.toLowerCase(Locale.ROOT);
        return u.contains("iphone") || u.contains("android") || u.contains("mobile");
    }

    /**
     * Ampersands are replaced first so the entities added afterwards are not escaped twice.
     */
    private static String html(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
