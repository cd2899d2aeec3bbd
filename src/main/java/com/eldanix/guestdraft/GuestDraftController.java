/*
 * Serves a public HTTP API that lets guests edit files without an account, acting as the WOPI host
 * that external editors read from and write to. A create call makes a draft, or reuses one for a
 * known session or seeds one from an edit share. It returns a draft id, an access token and, when
 * an editor is configured, an editorAction URL whose WOPISrc points back at the wopi/files
 * endpoints here. Later calls present that token to download, print, stamp or hand off the draft.
 * Every endpoint passes a feature flag check and hourly WindowCounter budgets before its work runs
 * inside run, which turns exceptions into JSON error responses.
 */
package com.eldanix.guestdraft;

import com.eldanix.externalroom.OfficeReadablePdf;
import com.eldanix.guesthandoff.GuestFileHandoffService;
import com.eldanix.guesttemplates.EmbedHostLimiter;
import com.eldanix.guesttemplates.NodeBrand;
import com.eldanix.guesttemplates.OwnerFileTemplates;
import com.eldanix.log.LoggingService;
import com.eldanix.publicshare.PublicShareService;
import com.eldanix.publicshare.PublicShareStore;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.plan.DownloadGate;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller is created only under the server profile. Each endpoint first returns 404
 * ERR_NOT_FOUND when the combined enabled flag is off, so a switched-off feature looks absent
 * rather than refused.
 */
@RestController
@Profile("server")
@RequestMapping("/v1/public/guest-drafts")
public class GuestDraftController {

    /**
     * The download, print, marked, pdf and handoff endpoints read the draft token from this
     * header. The WOPI endpoints take the same token as the access_token query parameter instead.
     */
    static final String TOKEN_HEADER = "X-Guest-Draft-Token";

    // Carries the guest's editing session, separate from the capability token, so a known session can
    // reuse its existing draft instead of creating a new one.
    static final String SESSION_HEADER = "X-Guest-Draft-Session";

    /**
     * This per-address budget applies to share-seeded creates and to creates whose session header
     * is missing or not well formed.
     */
    static final int CREATES_PER_ADDRESS_PER_HOUR = 10;

    /**
     * This overall hourly figure is passed as the second argument to all three create counters.
     */
    static final int CREATES_PER_HOUR = 1000;

    // Per guest session rather than per address.
    static final int CREATES_PER_GUEST_PER_HOUR = 10;

    // Caps one address opening many guest sessions.
    static final int CREATES_PER_SHARED_ADDRESS_PER_HOUR = 100;

    /**
     * The download, print and pdf endpoints key this budget by draftKey(id), so it applies
     * whichever address is asking.
     */
    static final int READS_PER_DRAFT_PER_HOUR = 120;

    /**
     * This per-address budget covers session reuse in create and the marked endpoint.
     */
    static final int READS_PER_ADDRESS_PER_HOUR = 120;

    static final int READS_PER_HOUR = 20_000;

    static final int HANDOFFS_PER_ADDRESS_PER_HOUR = 10;

    static final int HANDOFFS_PER_HOUR = 300;

    /**
     * Each counter's allow(key) is checked once per request, before any service work. A false
     * answer becomes 429 with ERR_DRAFT_LIMIT, or ERR_HANDOFF_LIMIT for handoffs.
     */
    final WindowCounter creates = new WindowCounter(CREATES_PER_ADDRESS_PER_HOUR, CREATES_PER_HOUR,
            Duration.ofHours(1));
    /**
     * Keyed by GuestDraftService.guestKey(session), not by the raw session string.
     */
    final WindowCounter guestCreates = new WindowCounter(CREATES_PER_GUEST_PER_HOUR, CREATES_PER_HOUR,
            Duration.ofHours(1));
    final WindowCounter sharedAddressCreates = new WindowCounter(CREATES_PER_SHARED_ADDRESS_PER_HOUR,
            CREATES_PER_HOUR, Duration.ofHours(1));
    final WindowCounter reads = new WindowCounter(READS_PER_ADDRESS_PER_HOUR, READS_PER_HOUR, Duration.ofHours(1));
    /**
     * Keyed by GuestDraftService.draftKey(id).
     */
    final WindowCounter draftReads = new WindowCounter(READS_PER_DRAFT_PER_HOUR, READS_PER_HOUR,
            Duration.ofHours(1));
    /**
     * Keyed by the resolved client address.
     */
    final WindowCounter handoffs = new WindowCounter(HANDOFFS_PER_ADDRESS_PER_HOUR, HANDOFFS_PER_HOUR,
            Duration.ofHours(1));

    private final GuestDraftService service;
    private final LoggingService log;
    private final EmbedHostLimiter embedLimiter;
    /**
     * Fixed at construction from three properties. Turning any one of them off disables every
     * endpoint here.
     */
    private final boolean enabled;
    private final String publicBaseUrl;
    private final String a4Url;
    private final String f1Url;
    private final String p2Url;
    /**
     * The byte limit for a putFile body. The property default of 20971520 is 20 MiB.
     */
    private final long maxBytes;

    // Optional: when it is absent no share can resolve, so a `?share=` create falls through to a
    // normal draft.
    private PublicShareService shares;

    /**
     * Optional — when it is absent the marked copy is stamped without a brand line.
     */
    @Autowired(required = false)
    NodeBrand nodeBrand;

    /**
     * Injected only when a DownloadGate bean exists. While it is null, download serves clean
     * bytes, print skips stamping, and freeLogin never asks for a login.
     */
    private DownloadGate gate;

    /**
     * Convenience for callers that do not supply an embed host limiter.
     */
    public GuestDraftController(GuestDraftService service, LoggingService log, boolean draftsEnabled,
            boolean templatesEnabled, boolean handoffEnabled,
            String publicBaseUrl, String a4Url, String f1Url, String p2Url, long maxBytes) {
        // Builds a limiter through EmbedHostLimiter.withoutEvents(300) and otherwise delegates to
        // the injected constructor.
        this(service, log, EmbedHostLimiter.withoutEvents(300), draftsEnabled, templatesEnabled,
                handoffEnabled, publicBaseUrl, a4Url, f1Url, p2Url, maxBytes);
    }

    @org.springframework.beans.factory.annotation.Autowired
    public GuestDraftController(GuestDraftService service, LoggingService log, EmbedHostLimiter embedLimiter,
            @Value("${layers.guest-draft.enabled:true}") boolean draftsEnabled,
            @Value("${layers.guest-templates.enabled:true}") boolean templatesEnabled,
            @Value("${layers.guest-handoff.enabled:true}") boolean handoffEnabled,
            @Value("${layers.guest-templates.public-base-url:${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}}")
            String publicBaseUrl,
            @Value("${layers.guest-templates.a4-url:${layers.external-room.a4-url:}}") String a4Url,
            @Value("${layers.guest-templates.f1-url:${layers.external-room.f1-url:}}") String f1Url,
            @Value("${layers.guest-templates.p2-url:${layers.external-room.p2-url:}}") String p2Url,
            @Value("${layers.guest-draft.max-bytes:20971520}") long maxBytes) {
        this.service = service;
        this.log = log;
        this.embedLimiter = embedLimiter;
        // All three features must be on.
        this.enabled = draftsEnabled && templatesEnabled && handoffEnabled;
        // The stored URLs have no trailing slash, so later concatenations such as publicBaseUrl +
        // "/v1/..." or a4Url + "/wopi/edit" never produce a double slash.
        this.publicBaseUrl = trimSlash(publicBaseUrl);
        this.a4Url = trimSlash(a4Url);
        this.f1Url = trimSlash(f1Url);
        this.p2Url = trimSlash(p2Url);
        this.maxBytes = maxBytes;
    }

    private static String trimSlash(String value) {
        return value == null ? "" : value.trim().replaceAll("/+$", "");
    }

    /**
     * Form-style UTF-8 encoding, so ':' becomes %3A, '/' becomes %2F and a space becomes '+'. This
     * is safe for a whole URL placed in a query value.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * The editor endpoint for a file extension. Empty where that editor is not configured.
     */
    String editorAction(String ext) {
        return switch (ext) {
            case "docx", "odt" -> a4Url.isBlank() ? "" : a4Url + "/wopi/edit";
            case "xlsx", "xlsm" -> f1Url.isBlank() ? "" : f1Url + "/wopi/edit";
            case "pptx" -> p2Url.isBlank() ? "" : p2Url + "/hosting/wopi/edit";
            default -> "";
        };
    }

    /**
     * The origin this WOPI host reports as {@code PostMessageOrigin}. Empty when the public base is unset
     * or unparseable, in which case CheckFileInfo omits the field.
     */
    String postMessageOrigin() {
        try {
            URI uri = URI.create(publicBaseUrl);
            if (uri.getScheme() == null || uri.getHost() == null) return "";
            String port = uri.getPort() > 0 ? ":" + uri.getPort() : "";
            return uri.getScheme() + "://" + uri.getHost() + port;
        } catch (IllegalArgumentException e) {
            return ""; // an unparseable base URL yields no origin
        }
    }

    @PostMapping
    public ResponseEntity<Object> create(@RequestParam("slug") String slug,
                                         @RequestParam(value = "from", required = false) String from,
                                         @RequestParam(value = "embedHost", required = false) String embedHost,
                                         // Public share code whose file seeds the draft.
                                         @RequestParam(value = "share", required = false) String share,
                                         @RequestBody(required = false) Map<String, Object> body,
                                         @RequestHeader(value = SESSION_HEADER, required = false) String session,
                                         HttpServletRequest request) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        // fill is used only when the JSON body holds a string under "fill". Any other type, or no
        // body, passes null to reuse and create.
        Object rawFill = body == null ? null : body.get("fill");
        String fill = rawFill instanceof String s ? s : null;
        String address = ClientIpResolver.resolve(request);

        // An edit share for this slug seeds the draft with the shared file's contents.
        Optional<PublicShareStore.File> shared = sharedFile(share, slug, address);
        // The share branch is tried first. It is charged only to the per-address create budget and
        // skips session reuse and the embed host limiter.
        if (shared.isPresent()) {
            if (!creates.allow(address)) return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_DRAFT_LIMIT");
            PublicShareStore.File f = shared.get();
            // The new draft copies the shared file's extension and bytes. The share's own values
            // are used rather than anything the request sends, and the response is 201.
            return run(() -> created(service.createFromCopy(slug, from, f.ext(), f.content()),
                    HttpStatus.CREATED, request));
        }

        // A known session reuses its existing draft.
        if (GuestDraftService.wellFormedToken(session)) {
            // Reuse is held to the per-address read budget.
            if (!reads.allow(address)) return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_DRAFT_LIMIT");
            // Only a well-formed session gets here. Reuse costs a per-address read, not a create,
            // and a reused draft answers 200 instead of 201.
            Optional<GuestDraftService.Created> again;
            try {
                // Exceptions are caught here and not left to run, so a broken reuse is logged and
                // the request still goes on to create.
                again = service.reuse(slug, fill, session);
            } catch (RuntimeException e) {
                // A failed reuse falls through to creating a new draft.
                log.logException(e);
                again = Optional.empty();
            }
            // Nothing to reuse ⇒ fall through and create a fresh draft below.
            if (again.isPresent()) return created(again.get(), HttpStatus.OK, request);
        }

        // The budget is checked before the embed slot is acquired, so a request the budget refuses
        // never reserves a slot.
        if (!allowCreate(address, session)) return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_DRAFT_LIMIT");

        // Reserve a slot for the embedding host before creating; a busy host is refused.
        OptionalLong busy = embedLimiter.acquire(embedHost, slug, from);
        // A present value means the host is busy. EmbedHostLimiter.busy builds the response from
        // that number, and no draft is created.
        if (busy.isPresent()) return EmbedHostLimiter.busy(busy.getAsLong());

        // A session that reached this line is passed on so the service can tie the new draft to
        // it.
        return run(() -> created(service.create(slug, from, fill, session), HttpStatus.CREATED, request));
    }

    /**
     * Without a session the per-address budget applies; with one, both the per-guest and the
     * shared-address budgets must allow it.
     */
    boolean allowCreate(String address, String session) {
        // With no well-formed session, only the address counter is consulted. With one, the guest
        // counter is asked first, and because && short-circuits, the shared-address counter is not
        // consulted when the guest budget already says no.
        if (!GuestDraftService.wellFormedToken(session)) return creates.allow(address);
        return guestCreates.allow(GuestDraftService.guestKey(session)) && sharedAddressCreates.allow(address);
    }

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setShares(PublicShareService shares) {
        this.shares = shares;
    }

    /**
     * The file behind {@code share} when it is an edit share of a file for this slug, otherwise empty.
     */
    private Optional<PublicShareStore.File> sharedFile(String code, String slug, String address) {
        // Returns empty without calling the share service when the service is absent or the code
        // is null or blank.
        if (shares == null || code == null || code.isBlank()) return Optional.empty();
        try {
            Optional<PublicShareStore.Row> row = shares.peek(code);
            // peek is checked before file is fetched. Only a file-kind share in edit mode whose
            // slug equals the requested slug qualifies, so a share for another slug cannot seed
            // this one.
            if (row.isEmpty() || !"file".equals(row.get().kind())
                    || !"edit".equals(row.get().mode()) || !slug.equals(row.get().slug())) {
                return Optional.empty();
            }
            // The client address is passed along with the code when the file is fetched.
            return Optional.of(shares.file(code, address));
        } catch (RuntimeException e) {
            // Any failure while resolving the share is swallowed. create then treats the request
            // as an ordinary create or reuse.
            return Optional.empty();
        }
    }

    private ResponseEntity<Object> created(GuestDraftService.Created c, HttpStatus status,
                                           HttpServletRequest request) {
        // The lang fallback uses OwnerFileTemplates.guestLang on the Accept-Language header. When
        // request is null, that header is passed as null.
        String action = editorAction(c.ext());
        // Editor UI language: the draft's own, else derived from Accept-Language.
        String lang = c.lang() != null && !c.lang().isBlank() ? c.lang()
                : OwnerFileTemplates.guestLang(null, request == null ? null : request.getHeader("Accept-Language"));
        // A LinkedHashMap keeps the JSON keys in insertion order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("draftId", c.id());
        out.put("accessToken", c.token());
        out.put("slug", c.slug());
        out.put("fileName", c.fileName());
        out.put("kind", c.ext());
        out.put("expiresAt", c.expiresAt().toString());
        if (!action.isBlank()) {
            String wopi = publicBaseUrl + "/v1/public/guest-drafts/wopi/files/" + c.id();
            out.put("editorAction", action + "?WOPISrc=" + enc(wopi) + "&ui-lang=" + enc(lang));
        }
        // no-store keeps the access token in this body out of shared and browser caches.
        return ResponseEntity.status(status).cacheControl(CacheControl.noStore()).body(out);
    }

    /** Overloads without a share code. */
    ResponseEntity<Object> create(String slug, String from, String embedHost, Map<String, Object> body,
                                  String session, HttpServletRequest request) {
        // Every overload passes null for the share code, and the shorter ones also pass null for
        // embedHost, body and session. So they reach only the reuse and plain create paths.
        return create(slug, from, embedHost, null, body, session, request);
    }
    ResponseEntity<Object> create(String slug, String from, HttpServletRequest request) {
        return create(slug, from, null, null, null, request);
    }
    ResponseEntity<Object> create(String slug, String from, Map<String, Object> body, HttpServletRequest request) {
        return create(slug, from, null, body, null, request);
    }
    ResponseEntity<Object> create(String slug, String from, String embedHost, Map<String, Object> body,
                                  HttpServletRequest request) {
        return create(slug, from, embedHost, null, body, null, request);
    }

    // ---- WOPI host ----

    @GetMapping("/wopi/files/{id}")
    public ResponseEntity<Object> checkFileInfo(@PathVariable String id,
                                                @RequestParam(value = "access_token", required = false) String token) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        return run(() -> {
            // open checks the id and token before any field is read. Its failures reach run, which
            // returns the status carried by a GuestDraftService.Rejected or 500 otherwise.
            GuestDraftService.Draft d = service.open(id, token);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("BaseFileName", d.fileName());
            out.put("Size", d.content().length);
            // Version is sent as a string. getFile and putFile report the same counter in
            // X-WOPI-ItemVersion.
            out.put("Version", String.valueOf(d.version()));
            out.put("LastModifiedTime", d.updatedAt().toString());
            out.put("OwnerId", "layers-guest-draft");
            out.put("UserId", "guest-draft:" + d.id());
            out.put("UserFriendlyName", "Guest");
            out.put("UserCanWrite", true);
            out.put("ReadOnly", false);
            // These flags advertise no relative writes and no renames. fileOperation accepts only
            // the four lock overrides.
            out.put("UserCanNotWriteRelative", true);
            out.put("UserCanRename", false);
            out.put("SupportsLocks", true);
            out.put("SupportsGetLock", true);
            out.put("SupportsUpdate", true);
            out.put("SupportsRename", false);
            out.put("DisablePrint", false);
            out.put("DisableExport", false);
            out.put("LicenseCheckForEditIsEnabled", false);

            // PostMessageOrigin is added only when the public base parses to an origin.
            String origin = postMessageOrigin();
            if (!origin.isBlank()) {
                out.put("PostMessageOrigin", origin);
            }
            return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(out);
        });
    }

    @GetMapping("/wopi/files/{id}/contents")
    public ResponseEntity<Object> getFile(@PathVariable String id,
                                          @RequestParam(value = "access_token", required = false) String token) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        return run(() -> {
            // The content type comes from the draft's extension, and unknown extensions fall back
            // to application/octet-stream.
            GuestDraftService.Draft d = service.open(id, token);
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(mediaType(d.ext())))
                    .header("X-WOPI-ItemVersion", String.valueOf(d.version()))
                    .cacheControl(CacheControl.noStore())
                    .body(d.content());
        });
    }

    @PostMapping("/wopi/files/{id}")
    public ResponseEntity<Object> fileOperation(@PathVariable String id,
                                                @RequestParam(value = "access_token", required = false) String token,
                                                @RequestHeader(value = "X-WOPI-Override", required = false) String override) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        return run(() -> {
            // The result is discarded. This call only authorises the request before the override
            // is looked at.
            service.open(id, token);
            // The override is trimmed and upper-cased, so " lock " matches LOCK. A missing header
            // becomes "" and gets 501.
            String op = override == null ? "" : override.trim().toUpperCase(Locale.ROOT);
            // Lock requests return an empty 200. No lock state is stored or compared.
            return switch (op) {
                // Lock operations are accepted without being tracked.
                case "LOCK", "UNLOCK", "REFRESH_LOCK", "GET_LOCK" -> ResponseEntity.ok().build();
                // Every other override is not supported.
                default -> error(HttpStatus.NOT_IMPLEMENTED, "ERR_DRAFT_OPERATION");
            };
        });
    }

    @PostMapping("/wopi/files/{id}/contents")
    public ResponseEntity<Object> putFile(@PathVariable String id,
                                          @RequestParam(value = "access_token", required = false) String token,
                                          HttpServletRequest request) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        return run(() -> {
            // Authorise before reading the body.
            service.open(id, token);
            // A declared Content-Length above the limit is refused before the stream is opened. An
            // unknown length is -1 and passes on to the read check below.
            if (request.getContentLengthLong() > maxBytes) {
                return error(HttpStatus.PAYLOAD_TOO_LARGE, "ERR_DRAFT_TOO_LARGE");
            }
            byte[] body;
            try (InputStream in = request.getInputStream()) {
                // Reads at most one byte past the limit. With the default of 20971520, a body of
                // 20971521 bytes or more fills the buffer to 20971521, and the check below returns
                // 413. The cap at Integer.MAX_VALUE - 8 keeps the int cast valid for very large
                // limits.
                body = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, maxBytes + 1));
            }
            // This catches bodies sent without a Content-Length, or with a declared length shorter
            // than what was actually sent.
            if (body.length > maxBytes) {
                return error(HttpStatus.PAYLOAD_TOO_LARGE, "ERR_DRAFT_TOO_LARGE");
            }
            // write checks the token again and returns the new version, which becomes
            // X-WOPI-ItemVersion.
            long version = service.write(id, token, body);
            // LastModifiedTime is this server's clock at the time of the reply, not a timestamp
            // returned by the service.
            return ResponseEntity.ok()
                    .header("X-WOPI-ItemVersion", String.valueOf(version))
                    .body(Map.of("LastModifiedTime", Instant.now().toString()));
        });
    }

    // ---- Download ----

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setDownloadGate(DownloadGate gate) {
        // Setter injection, so the controller still starts when no DownloadGate bean exists.
        this.gate = gate;
    }

    /** Convenience for callers without a {@code from} tag. */
    ResponseEntity<Object> download(String id, String token, HttpServletRequest request) {
        // A null from makes the download fall back to the draft's own fromTag in any refusal.
        return download(id, token, null, request);
    }

    /**
     * The guest's current bytes under the draft's file name. {@code from}, when given, replaces the
     * draft's own source tag in a gate refusal.
     */
    @GetMapping("/{id}/download")
    public ResponseEntity<Object> download(@PathVariable String id,
                                           @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                           @RequestParam(value = "from", required = false) String from,
                                           HttpServletRequest request) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        // Per-draft read budget.
        if (!draftReads.allow(GuestDraftService.draftKey(id))) return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_DRAFT_LIMIT");
        return run(() -> {
            GuestDraftService.Draft d = service.open(id, token);
            // The user id belongs to whoever is signed in on this request, not to the draft.
            UUID user = DownloadGate.currentUserId();
            // Without a clean-download allowance the gate refuses, offering the stamped alternatives.
            if (gate != null && !gate.allowsClean(user)) {
                // The refusal offers the pdf path, and the marked path only for extensions
                // MadeWithLayersOoxml supports. For other formats that slot is null.
                return gate.refuse(user,
                        new DownloadGate.Refusal("guest_draft", d.ext(), d.slug(),
                                from != null ? from : d.fromTag(),
                                "/v1/public/guest-drafts/" + d.id() + "/pdf",
                                // A marked alternative only where the format can be stamped.
                                MadeWithLayersOoxml.supports(d.ext())
                                        ? "/v1/public/guest-drafts/" + d.id() + "/marked" : null),
                        SendLinkAnalytics.automated(request.getHeader(HttpHeaders.USER_AGENT)));
            }
            // Clean bytes go out as an attachment under the draft's file name. ContentDisposition
            // encodes names that are not ASCII as UTF-8.
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(mediaType(d.ext())))
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            ContentDisposition.attachment().filename(d.fileName(), StandardCharsets.UTF_8).build().toString())
                    .cacheControl(CacheControl.noStore())
                    .body(d.content());
        });
    }

    // ---- Print ----

    /**
     * The guest's current bytes rendered as an inline PDF.
     */
    @GetMapping("/{id}/print")
    public ResponseEntity<Object> print(@PathVariable String id,
                                        @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                        HttpServletRequest request) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        // Printing draws on the same per-draft read budget as download and pdf.
        if (!draftReads.allow(GuestDraftService.draftKey(id))) return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_DRAFT_LIMIT");
        return run(() -> {
            GuestDraftService.Draft d = service.open(id, token);
            // The login check uses the format "pdf", since a PDF is what this endpoint returns.
            ResponseEntity<Object> login = freeLogin(d, "pdf", request);
            if (login != null) return login;
            // Rendering may fail and give an empty result. That ends in 422 ERR_DRAFT_PRINT.
            Optional<byte[]> pdf = OfficeReadablePdf.render(d.fileName(), d.content());
            // Stamp the PDF unless clean downloads are allowed.
            if (gate != null && !gate.allowsClean(DownloadGate.currentUserId())) {
                // Stamping runs only when a gate exists and refuses a clean download. flatMap
                // turns a stamp failure into empty, so an unstamped PDF is never sent in its
                // place.
                pdf = pdf.flatMap(MadeWithLayersPdf::stamp);
            }
            if (pdf.isEmpty()) return error(HttpStatus.UNPROCESSABLE_ENTITY, "ERR_DRAFT_PRINT");
            // An inline disposition asks the browser to show the PDF rather than save it.
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_PDF)
                    .header(HttpHeaders.CONTENT_DISPOSITION, "inline")
                    .cacheControl(CacheControl.noStore())
                    .body(pdf.get());
        });
    }

    /**
     * The guest's bytes in their own format with the Made with Layers line stamped in, for formats
     * that support it.
     */
    @GetMapping("/{id}/marked")
    public ResponseEntity<Object> markedFile(@PathVariable String id,
                                             @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                             HttpServletRequest request) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        // Keyed by the caller's address rather than the draft.
        if (!reads.allow(ClientIpResolver.resolve(request))) {
            // This endpoint spends the per-address read budget, not the per-draft one.
            return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_DRAFT_LIMIT");
        }
        return run(() -> {
            GuestDraftService.Draft d = service.open(id, token);
            // An unsupported extension gets 404 ERR_MARKED_FORMAT, even for a valid token.
            if (!MadeWithLayersOoxml.supports(d.ext())) return error(HttpStatus.NOT_FOUND, "ERR_MARKED_FORMAT");
            // Unsupported formats are refused before any login is asked for.
            ResponseEntity<Object> login = freeLogin(d, d.ext(), request);
            if (login != null) return login;
            // A null line is passed when no NodeBrand bean is present. A stamp failure gives 422
            // ERR_DRAFT_MARKED.
            Optional<byte[]> marked = MadeWithLayersOoxml.stamp(d.ext(), d.content(),
                    nodeBrand == null ? null : nodeBrand.madeWithLine(null));
            if (marked.isEmpty()) return error(HttpStatus.UNPROCESSABLE_ENTITY, "ERR_DRAFT_MARKED");
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(mediaType(d.ext())))
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            ContentDisposition.attachment().filename(d.fileName(), StandardCharsets.UTF_8).build().toString())
                    .cacheControl(CacheControl.noStore())
                    .body(marked.get());
        });
    }

    /**
     * The guest's bytes as a stamped PDF attachment.
     */
    @GetMapping("/{id}/pdf")
    public ResponseEntity<Object> markedPdf(@PathVariable String id,
                                            @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                            HttpServletRequest request) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        if (!draftReads.allow(GuestDraftService.draftKey(id))) return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_DRAFT_LIMIT");
        return run(() -> {
            GuestDraftService.Draft d = service.open(id, token);
            ResponseEntity<Object> login = freeLogin(d, "pdf", request);
            if (login != null) return login;
            // Unlike print, this PDF is always stamped, with or without a gate.
            Optional<byte[]> pdf = OfficeReadablePdf.render(d.fileName(), d.content())
                    .flatMap(MadeWithLayersPdf::stamp);
            if (pdf.isEmpty()) return error(HttpStatus.UNPROCESSABLE_ENTITY, "ERR_DRAFT_PRINT");
            // Strip the extension for the PDF's file name.
            String base = d.fileName().replaceFirst("\\.[A-Za-z0-9]{1,5}$", "");
            // The suffix regex drops one final dot followed by 1 to 5 letters or digits.
            // "Plan.v2.docx" becomes "Plan.v2.pdf", and "notes" becomes "notes.pdf".
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_PDF)
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            ContentDisposition.attachment().filename(base + ".pdf", StandardCharsets.UTF_8).build().toString())
                    .cacheControl(CacheControl.noStore())
                    .body(pdf.get());
        });
    }

    /**
     * A login-required response when the gate does not allow free downloads, otherwise null.
     */
    private ResponseEntity<Object> freeLogin(GuestDraftService.Draft d, String format, HttpServletRequest request) {
        // A null result means go ahead. That holds when there is no gate or the gate allows free
        // downloads for the current user.
        if (gate == null || gate.allowsFree(DownloadGate.currentUserId())) return null;
        // Unlike the refusal in download, this one always uses the draft's own fromTag and offers
        // no alternative path.
        return gate.loginRequired(
                new DownloadGate.Refusal("guest_draft", format, d.slug(), d.fromTag(), null),
                SendLinkAnalytics.automated(request.getHeader(HttpHeaders.USER_AGENT)));
    }

    // ---- Handoff ----

    /**
     * Issues a handoff code that registration uses to take over this draft.
     */
    @PostMapping("/{id}/handoff")
    public ResponseEntity<Object> handoff(@PathVariable String id,
                                          @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                          HttpServletRequest request) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        // Budgeted per client address.
        if (!handoffs.allow(ClientIpResolver.resolve(request))) {
            return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_HANDOFF_LIMIT");
        }
        return run(() -> {
            // handOff receives the token and does its own checks. A refusal it throws reaches run
            // like any other.
            GuestFileHandoffService.Issued issued = service.handOff(id, token);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("code", issued.code());
            out.put("expiresAt", issued.expiresAt().toString());
            // The code goes into the query string as is, without encoding.
            out.put("registerPath", "/register?handoff=" + issued.code());
            return ResponseEntity.status(HttpStatus.CREATED)
                    .cacheControl(CacheControl.noStore()).body(out);
        });
    }

    /**
     * Every endpoint's work goes through here. A Rejected becomes the status and code it carries;
     * an IOException, such as a failed body read in putFile, becomes 400 ERR_DRAFT_BODY; anything
     * else is logged and becomes 500.
     */
    private ResponseEntity<Object> run(Action action) {
        try {
            return action.run();
        } catch (GuestDraftService.Rejected e) {
            return error(HttpStatus.valueOf(e.status), e.code);
        } catch (IOException e) {
            return error(HttpStatus.BAD_REQUEST, "ERR_DRAFT_BODY");
        } catch (Exception e) {
            log.logException(e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "ERR_PROCESSING_REQUEST");
        }
    }

    /**
     * Covers the same five extensions as editorAction. Any other value becomes
     * application/octet-stream.
     */
    static String mediaType(String ext) {
        return switch (ext) {
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "odt" -> "application/vnd.oasis.opendocument.text";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "xlsm" -> "application/vnd.ms-excel.sheet.macroEnabled.12";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            default -> "application/octet-stream";
        };
    }

    /**
     * The same code goes under both "error" and "code", and no-store is set on every error
     * response.
     */
    private static ResponseEntity<Object> error(HttpStatus status, String code) {
        return ResponseEntity.status(status).cacheControl(CacheControl.noStore())
                .body(Map.of("error", code, "code", code));
    }

    /**
     * The lambdas passed to run can throw checked exceptions such as IOException, which run then
     * maps to responses.
     */
    @FunctionalInterface
    interface Action {
        ResponseEntity<Object> run() throws Exception;
    }
}
