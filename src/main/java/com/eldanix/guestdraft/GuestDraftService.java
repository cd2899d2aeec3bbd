package com.eldanix.guestdraft;

import com.eldanix.guesthandoff.GuestFileHandoffService;
import com.eldanix.guesttemplates.GuestTemplateCatalog;
import com.eldanix.guesttemplates.GuestTemplateFill;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Guest drafts: a file a visitor edits without an account, reachable only with the capability
 * token handed out at creation (only its hash is stored). Drafts are seeded from a template (with
 * optional fill answers), from a public edit share or from an upload, live for a limited time and
 * can be handed off to a new account.
 */
@Service
@Profile("server")
public class GuestDraftService {

    /** A refusal with an HTTP status and an error code. */
    public static class Rejected extends RuntimeException {
        public final int status;
        public final String code;

        public Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /** A freshly created (or reused) draft with its capability token. */
    public record Created(String id, String token, String slug, String fileName, String ext,
                          Instant expiresAt, String lang) {
    }

    /** An opened draft with its current content. */
    public record Draft(String id, String token, String slug, String fromTag, String fileName, String ext,
                        byte[] content, long version, Instant updatedAt, Instant expiresAt) {
    }

    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");
    private static final Pattern ID = Pattern.compile("[0-9a-f]{32}");
    private static final Pattern FROM = Pattern.compile("[A-Za-z0-9._:/-]{1,64}");
    private static final Duration SHORT_TTL = Duration.ofHours(2);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final GuestDraftStore store;
    private final GuestTemplateCatalog templates;
    private final ObjectProvider<GuestFileHandoffService> handoff;
    private final Clock clock;
    private final Duration ttl;
    private final long maxBytes;
    private final long liveCapBytes;
    /** Guest session + slug → the session's draft (id and token), kept as long as a draft lives. */
    private final Cache<String, String[]> sessions;

    @Autowired
    public GuestDraftService(JdbcTemplate jdbc, GuestTemplateCatalog templates,
                             ObjectProvider<GuestFileHandoffService> handoff,
                             @Value("${layers.guest-draft.ttl:P7D}") Duration ttl,
                             @Value("${layers.guest-draft.max-bytes:20971520}") long maxBytes,
                             @Value("${layers.guest-draft.live-cap-bytes:2147483648}") long liveCapBytes) {
        this(new GuestDraftStore(jdbc), templates, handoff, Clock.systemUTC(), ttl, maxBytes, liveCapBytes);
    }

    GuestDraftService(GuestDraftStore store, GuestTemplateCatalog templates,
                      ObjectProvider<GuestFileHandoffService> handoff, Clock clock, Duration ttl,
                      long maxBytes, long liveCapBytes) {
        this.store = store;
        this.templates = templates;
        this.handoff = handoff;
        this.clock = clock;
        this.ttl = ttl;
        this.maxBytes = maxBytes;
        this.liveCapBytes = liveCapBytes;
        this.sessions = Caffeine.newBuilder().expireAfterWrite(ttl).maximumSize(100_000).build();
    }

    // ---------------------------------------------------------------- keys

    /** A capability token / guest session has the shape this service issues. */
    public static boolean wellFormedToken(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    /**
     * Rate-limit key of a guest session; the raw session never becomes a key. Hex only, as
     * WindowCounter counts a key on its own only when it is shaped like an address.
     */
    public static String guestKey(String session) {
        return sha256(session == null ? "" : session).substring(0, 32);
    }

    /** Rate-limit key of a draft: its id (32 hex characters), so WindowCounter counts it on its own. */
    public static String draftKey(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- creation

    /** A new draft from the template {@code slug}, with the fill answers written in. */
    public Created create(String slug, String from, String fill, String session) {
        GuestTemplateCatalog.Template t = template(slug);
        Map<String, String> answers;
        try {
            answers = GuestTemplateFill.parse(fill, t.fillFields().keySet());
        } catch (GuestTemplateFill.Rejected e) {
            throw new Rejected(e.status, e.code);
        }
        byte[] bytes = OoxmlTemplateFiller.fill(t.bytes(), t.ext(), t.fillFields(), answers);
        Created c = insert(t.slug(), from, t.fileName(), t.ext(), bytes, ttl, t.lang());
        if (wellFormedToken(session)) sessions.put(sessionKey(session, t.slug()), new String[]{c.id(), c.token()});
        return c;
    }

    /** The session's live draft of this template, when it still has one. */
    public Optional<Created> reuse(String slug, String fill, String session) {
        if (!wellFormedToken(session)) return Optional.empty();
        Optional<GuestTemplateCatalog.Template> t = templates.findForGuest(slug).filter(GuestTemplateCatalog.Template::isFile);
        if (t.isEmpty()) return Optional.empty();
        String[] known = sessions.getIfPresent(sessionKey(session, t.get().slug()));
        if (known == null) return Optional.empty();
        Optional<GuestDraftStore.Row> row = store.live(known[0], clock.instant())
                .filter(r -> r.tokenHash().equals(sha256(known[1])));
        if (row.isEmpty()) {
            sessions.invalidate(sessionKey(session, t.get().slug()));
            return Optional.empty();
        }
        GuestDraftStore.Row r = row.get();
        return Optional.of(new Created(r.id(), known[1], r.slug(), r.fileName(), r.ext(), r.expiresAt(), t.get().lang()));
    }

    /** A new draft seeded with a copy of another file (a public edit share) of the template {@code slug}. */
    public Created createFromCopy(String slug, String from, String ext, byte[] content) {
        GuestTemplateCatalog.Template t = template(slug);
        String e = ext == null ? t.ext() : ext.toLowerCase(Locale.ROOT);
        String base = t.fileName().replaceFirst("\\.[A-Za-z0-9]{1,5}$", "");
        return insert(t.slug(), from, base + "." + e, e, content, ttl, t.lang());
    }

    /** A draft from an uploaded file (converter); optionally deleted after two hours. */
    public Created createUploaded(String slug, String fileName, String ext, byte[] content, boolean deleteAfterTwoHours) {
        return insert(slug, null, fileName, ext, content, deleteAfterTwoHours ? SHORT_TTL : ttl, null);
    }

    /** A draft for the guest viewer from an opened file. */
    public Created createViewerUploaded(String fileName, String ext, byte[] content, String from) {
        return insert("chrome-viewer", from, fileName, ext, content, ttl, null);
    }

    // ---------------------------------------------------------------- access

    /** The live draft behind the id and token; unknown, expired and wrong-token drafts are all 404. */
    public Draft open(String id, String token) {
        if (id == null || !ID.matcher(id).matches() || !wellFormedToken(token)) {
            throw new Rejected(404, "ERR_DRAFT_NOT_FOUND");
        }
        GuestDraftStore.Row r = store.live(id, clock.instant())
                .filter(x -> MessageDigest.isEqual(x.tokenHash().getBytes(StandardCharsets.US_ASCII),
                        sha256(token).getBytes(StandardCharsets.US_ASCII)))
                .orElseThrow(() -> new Rejected(404, "ERR_DRAFT_NOT_FOUND"));
        return new Draft(r.id(), token, r.slug(), r.fromTag(), r.fileName(), r.ext(), r.content(), r.version(),
                r.updatedAt(), r.expiresAt());
    }

    /** Saves the editor's bytes; returns the new version. */
    public long write(String id, String token, byte[] content) {
        open(id, token);
        if (content == null || content.length > maxBytes) throw new Rejected(413, "ERR_DRAFT_TOO_LARGE");
        Instant now = clock.instant();
        if (!store.update(id, sha256(token), content, now)) throw new Rejected(404, "ERR_DRAFT_NOT_FOUND");
        return store.live(id, now).map(GuestDraftStore.Row::version)
                .orElseThrow(() -> new Rejected(404, "ERR_DRAFT_NOT_FOUND"));
    }

    /** Issues a handoff code so that registration takes the draft over. */
    public GuestFileHandoffService.Issued handOff(String id, String token) {
        Draft d = open(id, token);
        GuestFileHandoffService h = handoff.getIfAvailable();
        if (h == null) throw new Rejected(404, "ERR_HANDOFF_UNAVAILABLE");
        GuestFileHandoffService.Issued issued;
        try {
            issued = h.issue(d.fileName(), d.content(), d.fromTag(), d.slug());
        } catch (GuestFileHandoffService.Rejected e) {
            throw new Rejected(e.status, e.code);
        }
        store.markHandedOff(d.id(), clock.instant());
        return issued;
    }

    /** Retention: expired drafts are deleted hourly. */
    @Scheduled(initialDelayString = "PT10M", fixedDelayString = "PT1H")
    public void deleteExpired() {
        try {
            store.deleteExpired(clock.instant());
        } catch (RuntimeException ignored) {
            // the next pass retries
        }
    }

    // ---------------------------------------------------------------- internals

    private GuestTemplateCatalog.Template template(String slug) {
        return templates.findForGuest(slug).filter(GuestTemplateCatalog.Template::isFile)
                .orElseThrow(() -> new Rejected(404, "ERR_TEMPLATE_NOT_FOUND"));
    }

    private Created insert(String slug, String from, String fileName, String ext, byte[] content, Duration life,
                           String lang) {
        if (content == null || content.length == 0) throw new Rejected(400, "ERR_DRAFT_FILE_TYPE");
        if (content.length > maxBytes) throw new Rejected(413, "ERR_DRAFT_TOO_LARGE");
        Instant now = clock.instant();
        if (store.liveBytes(now) + content.length > liveCapBytes) throw new Rejected(507, "ERR_DRAFT_LIMIT");
        String id = UUID.randomUUID().toString().replace("-", "");
        String token = newToken();
        Instant expires = now.plus(life);
        String tag = from != null && FROM.matcher(from).matches() ? from : null;
        String e = ext == null ? "" : ext.toLowerCase(Locale.ROOT);
        store.insert(id, sha256(token), slug, tag, fileName, e, content, now, expires);
        return new Created(id, token, slug, fileName, e, expires, lang);
    }

    private static String sessionKey(String session, String slug) {
        return guestKey(session) + "|" + slug;
    }

    private static String newToken() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String sha256(String v) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
