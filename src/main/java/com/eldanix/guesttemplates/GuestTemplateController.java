/*
 * Serves anonymous HTTP endpoints for catalog templates: listing them, opening one, filling a Page
 * draft, downloading the original or a stamped copy, rendering PNG previews, and acting as a
 * read-only WOPI host for the office editors. open builds a summary map, checks the embed-host
 * limiter and counts the view, and for file templates mints a WOPISrc URL with a random viewer id
 * that the WOPI endpoints later accept through isFileIdOf. Download endpoints share a two-tier
 * hourly counter (per-address Caffeine buckets, then a global window held in synchronized instance
 * fields) and an optional DownloadGate that decides clean versus free access. Stamped PDF and
 * OOXML outputs are memoized per slug and content hash.
 */
package com.eldanix.guesttemplates;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.affiliate.AffiliateService;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.externalroom.OfficeReadablePdf;
import com.eldanix.guestdraft.MadeWithLayersOoxml;
import com.eldanix.guestdraft.MadeWithLayersPdf;
import com.eldanix.preview.DocumentPreviewClient;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.plan.DownloadGate;
import com.eldanix.util.ClientIpResolver;
import com.eldanix.util.InternalTraffic;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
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
 * Guest-safe templates from the template catalog, openable and downloadable
 * anonymously.
 *
 * <p>File templates are opened in the office editors through {@code /wopi/edit}
 * against a read-only, synthetic WOPI host backed by the catalog bytes, with
 * random viewer ids and the non-secret guest access token. Every save or
 * mutating WOPI operation is answered 403.
 */
@RestController
@RequestMapping("/v1/public/templates")
public class GuestTemplateController {

    /** Preview widths a client may request — a closed set. */
    static final List<Integer> PREVIEW_WIDTHS = List.of(480, 960, 1440);
    /** Non-secret room token: identities are synthetic, never real users. */
    static final String ACCESS_TOKEN = "guest-template";

    private final GuestTemplateCatalog catalog;
    private final GuestTemplateAnalytics analytics;
    private final DocumentPreviewClient preview;
    private final EmbedHostLimiter embedLimiter;
    /**
     * When false, template() yields empty for every slug, so every slug endpoint answers 404 and
     * list returns an empty array.
     */
    private final boolean enabled;
    /**
     * Prefix of the WOPISrc URL handed to the editor; trailing slashes are stripped in the
     * constructor so appending "/v1/..." gives exactly one slash.
     */
    private final String publicBaseUrl;
    /**
     * Editor base URL for docx, used by editorAction; blank means docx templates open without an
     * editor action.
     */
    private final String a4Url;
    /**
     * Editor base URL for xlsx and xlsm; blank disables the editor action for those formats.
     */
    private final String f1Url;
    /**
     * Editor base URL for pptx; editorAction appends "/hosting/wopi/edit" to it.
     */
    private final String p2Url;

    /**
     * Guest views are not auth-gated, so they are capped per source address
     * and by a global hourly ceiling.
     */
    static final int VIEW_EVENTS_PER_ADDRESS_PER_HOUR = 30;
    /**
     * Also the starting value of the global download ceiling, downloadEventsPerHour.
     */
    static final int VIEW_EVENTS_PER_HOUR = 5000;

    /** Retry-After of the download guard's 429: a flat hour. */
    static final long DOWNLOAD_RETRY_AFTER_SECONDS = Duration.ofHours(1).toSeconds();

    /** IPv4/IPv6-looking addresses only — anything else buckets together as unknown. */
    private static final Pattern IP_LIKE = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");
    /**
     * Length of the fixed global windows in countView and countDownload.
     */
    private static final long HOUR_MS = Duration.ofHours(1).toMillis();

    /**
     * Per-address view counters. expireAfterWrite counts from when the bucket is created, because
     * incrementing the AtomicInteger is not a cache write, so each bucket is a fixed hour from its
     * first hit. When more than 50,000 keys are live, eviction can drop a bucket early and restart
     * its count.
     */
    private final Cache<String, AtomicInteger> viewsByAddress = Caffeine.newBuilder()
            .maximumSize(50_000).expireAfterWrite(Duration.ofHours(1)).build();
    /** Global hourly view ceiling; package-private so tests can change it. */
    int viewEventsPerHour = VIEW_EVENTS_PER_HOUR;

    /**
     * Start of the current global view window and its count, both read and written only under
     * synchronized(this). The start begins at 0, so the first call always opens a fresh window.
     */
    private long viewWindowStartMs;
    private int viewsInWindow;

    /**
     * Per-address download counters; the key carries no slug, so one address's downloads count
     * against a single bucket across all templates.
     */
    private final Cache<String, AtomicInteger> downloadsByAddress = Caffeine.newBuilder()
            .maximumSize(50_000).expireAfterWrite(Duration.ofHours(1)).build();
    /** Global hourly download ceiling; package-private so tests can change it. */
    int downloadEventsPerHour = VIEW_EVENTS_PER_HOUR;

    /**
     * Global download window; it shares the controller lock with the view window.
     */
    private long downloadWindowStartMs;
    private int downloadsInWindow;

    /**
     * Optional collaborators: each stays null when no bean exists and every use checks for null.
     * Only the presence of personaService is tested; the persona itself comes from the catalog.
     */
    @Autowired(required = false) GuestPersonaService personaService;
    @Autowired(required = false) ExternalConfig externalConfig;
    @Autowired(required = false) FrontendEnvConfigService frontendEnvConfigService;
    @Autowired(required = false) NodeBrand nodeBrand;

    /**
     * Used as the "kind" value, as the Page entry in formats, and as the analytics mode of a Page
     * view.
     */
    static final String PAGE = "page";

    /**
     * Delegates to the Spring constructor with a default limiter from
     * EmbedHostLimiter.withoutEvents(300).
     */
    public GuestTemplateController(GuestTemplateCatalog catalog, GuestTemplateAnalytics analytics,
            DocumentPreviewClient preview, boolean enabled,
    String publicBaseUrl, String a4Url, String f1Url, String p2Url) {
        this(catalog, analytics, preview, EmbedHostLimiter.withoutEvents(300), enabled, publicBaseUrl, a4Url, f1Url, p2Url);
    }

    @Autowired
    public GuestTemplateController(GuestTemplateCatalog catalog, GuestTemplateAnalytics analytics,
            DocumentPreviewClient preview, EmbedHostLimiter embedLimiter,
            @Value("${layers.guest-templates.enabled:true}") boolean enabled,
            @Value("${layers.guest-templates.public-base-url:${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}}") String publicBaseUrl,
            @Value("${layers.guest-templates.a4-url:${layers.external-room.a4-url:}}") String a4Url,
            @Value("${layers.guest-templates.f1-url:${layers.external-room.f1-url:}}") String f1Url,
            @Value("${layers.guest-templates.p2-url:${layers.external-room.p2-url:}}") String p2Url) {
        this.catalog = catalog;
        this.analytics = analytics;
        this.preview = preview;
        this.embedLimiter = embedLimiter;
        this.enabled = enabled;
        this.publicBaseUrl = trimSlash(publicBaseUrl);
        this.a4Url = trimSlash(a4Url);
        this.f1Url = trimSlash(f1Url);
        this.p2Url = trimSlash(p2Url);
    }

    private static String trimSlash(String value) {
        // Trimming first keeps trailing whitespace from shielding the slashes; null becomes "",
        // which editorAction treats as not configured.
        return value == null ? "" : value.trim().replaceAll("/+$", "");
    }

    private static String enc(String value) {
        // Form encoding turns ':' and '/' into %3A and %2F and a space into '+', so the whole
        // WOPISrc URL travels as one query value.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The editor action per format, or empty when that editor is not configured. */
    String editorAction(String ext) {
        // The switch on a String needs a non-null extension; any extension not listed yields "",
        // meaning no editor.
        return switch (ext) {
            case "docx" -> a4Url.isBlank() ? "" : a4Url + "/wopi/edit";
            case "xlsx", "xlsm" -> f1Url.isBlank() ? "" : f1Url + "/wopi/edit";
            // p2 is mounted at /hosting.
            case "pptx" -> p2Url.isBlank() ? "" : p2Url + "/hosting/wopi/edit";
            default -> "";
        };
    }

    private Optional<GuestTemplateCatalog.Template> template(String slug) {
        // The catalog's findForGuest decides which slugs a guest may see; the enabled flag only
        // switches the whole controller off.
        return enabled ? catalog.findForGuest(slug) : Optional.empty();
    }

    private static ResponseEntity<Object> notFound() {
        // A disabled controller and an unknown slug produce the same 404 body, so callers cannot
        // tell them apart.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(Map.of("error", "Template not found", "code", "ERR_NOT_FOUND"));
    }

    @GetMapping
    public ResponseEntity<Object> list() {
        // The disabled answer carries no cache header, unlike the normal list.
        if (!enabled) return ResponseEntity.ok(Map.of("templates", List.of()));
        var out = catalog.listed().stream().map(t -> summary(t)).toList();
        // Shared caches may hold the list for ten minutes, so catalog changes can take that long
        // to reach clients.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.maxAge(Duration.ofMinutes(10)).cachePublic())
                .body(Map.of("templates", out));
    }

    private Map<String, Object> summary(GuestTemplateCatalog.Template t) {
        // A LinkedHashMap keeps JSON key order stable and stays mutable, so open can add keys and
        // overwrite "kind" and "lang".
        var out = new LinkedHashMap<String, Object>();
        out.put("slug", t.slug());
        out.put("title", t.title());
        out.put("description", t.description());
        out.put("kind", t.ext());
        out.put("formats", formats(t));
        out.put("lang", t.lang());
        out.put("antenna", t.antenna());
        out.put("from", t.from());
        out.put("classroom", t.classroom());
        // The key is left out rather than sent as null.
        if (t.specialist() != null) out.put("specialist", t.specialist());
        return out;
    }

    /** The modes a template offers: its file and/or its Page. */
    static List<String> formats(GuestTemplateCatalog.Template t) {
        // Example: a docx template with a Page gives ["docx", "page"]; a Page-only template gives
        // ["page"]; a template with neither gives an empty list.
        var out = new ArrayList<String>(2);
        if (t.isFile()) out.add(t.ext());
        if (t.hasPage()) out.add(PAGE);
        return out;
    }

    /** The cleaned creator handle of a {@code creator-} origin tag, or null. */
    static String authorRef(String from) {
        // Example: "creator-abc" yields AffiliateService.clean("abc"); "catalog" or null yields
        // null.
        return from != null && from.startsWith("creator-")
                ? AffiliateService.clean(from.substring("creator-".length())) : null;
    }

    @GetMapping("/{slug}")
    public ResponseEntity<Object> open(@PathVariable String slug,
            @RequestParam(value = "from", required = false) String from,
            @RequestParam(value = "as", required = false) String as,
            @RequestParam(value = "embedHost", required = false) String embedHost,
            HttpServletRequest request) {
        var found = template(slug);
        if (found.isEmpty()) return notFound();
        var t = found.get();
        // A file template opens in the editor unless ?as=page asks for its Page; a Page-only
        // template always opens as its Page. No /wopi/edit URL is ever minted for a Page.
        var page = t.hasPage() && ("page".equals(as) || !t.isFile());
        // Example: a docx template that has a Page, opened with as=page, gets page=true and an
        // empty action; opened without "as", it gets editorAction("docx"), which is still empty
        // when the docx editor URL is blank.
        var action = page ? "" : editorAction(t.ext());
        // The embed limiter is only consulted when an editor URL will actually be minted.
        if (!action.isBlank()) {
            // The embed host's slot ceiling, keyed by the template slug, is checked before counting a view.
            var busy = embedLimiter.acquire(embedHost, t.slug(), from != null ? from : t.from());
            // A present value ends the request before the view is counted or any summary is built.
            if (busy.isPresent()) return EmbedHostLimiter.busy(busy.getAsLong());
        }
        // Analytics only records the view while under the abuse-guard ceilings.
        if (countView(ClientIpResolver.resolve(request), t.slug()))
            analytics.view(t, page ? PAGE : t.ext(), from != null ? from : t.from(), GuestTemplateAnalytics.botAgent(request.getHeader("User-Agent")) || InternalTraffic.isInternal(request));
        var out = summary(t);
        // Tells the client whether the download gate is on, so it can offer the stamped
        // alternatives.
        out.put("downloadGate", gate != null && gate.enabled());
        var lang = t.lang();
        if (OwnerFileTemplates.isOwnerSlug(t.slug())) {
            // Owner-authored file: credited to its author, language picked from the guest's Accept-Language.
            out.put("ownerFile", true);
            var author = authorRef(t.from());
            if (author != null) out.put("authorRef", author);
            // This language also becomes the editor's ui-lang parameter further down.
            lang = OwnerFileTemplates.guestLang(t.lang(), request.getHeader("Accept-Language"));
            out.put("lang", lang);
        } else {
            // Catalog templates carry license and attribution; owner files carry the author credit
            // instead.
            out.put("license", catalog.license());
            out.put("attribution", catalogAttribution());
        }
        if (personaService != null)
            catalog.persona(t).ifPresent(p -> out.put("persona", p.toJson()));
        // A Page answer replaces "kind" with "page" and returns the markdown without file name,
        // preview flag or editor fields.
        if (page) {
            out.put("kind", PAGE);
            out.put("markdown", t.markdown());
            return ResponseEntity.ok(out);
        }
        out.put("fileName", t.fileName());
        // True only when the preview service is enabled and it supports this file type.
        out.put("previewAvailable", preview.enabled() && DocumentPreviewClient.supports(t.fileName()));
        if (!action.isBlank()) {
            // Example: slug "invoice" gives a file id like "invoice.3f9a0c1d2e4b5a69"; a fresh id
            // on every open keeps editor sessions of different guests apart.
            var fileId = t.slug() + "." + viewerId();
            var wopi = publicBaseUrl + "/v1/public/templates/" + t.slug() + "/wopi/files/" + fileId;
            out.put("editorAction", action + "?WOPISrc=" + enc(wopi) + "&ui-lang=" + enc(lang));
            // The fixed token is passed to the editor as its access_token; the WOPI handlers here
            // receive it but select the file by slug and file id shape.
            out.put("accessToken", ACCESS_TOKEN);
        }
        return ResponseEntity.ok(out);
    }

    private String catalogAttribution() {
        // Non-SaaS nodes credit their own app name; SaaS nodes, or nodes with no ExternalConfig
        // bean, use the catalog's attribution.
        if (externalConfig != null && !externalConfig.isSaas()) {
            return "© " + frontendAppName();
        }
        return catalog.attribution();
    }

    /**
     * The app name for non-SaaS nodes: the admin frontend config, then the
     * static frontend name, then Layers.
     */
    private String frontendAppName() {
        // Example: an admin appName of " My Docs " returns "My Docs"; a blank or non-string value
        // falls through to the static name.
        if (frontendEnvConfigService != null) {
            try {
                Object configured = frontendEnvConfigService.getAdminConfig().get("appName");
                if (configured instanceof String value && !value.isBlank()) return value.trim();
            } catch (RuntimeException ignored) {
                // Public catalog reads must serve the bundled files even if the tenant layer fails.
            }
        }
        String configured = externalConfig == null ? null : externalConfig.getFrontendAppName();
        // With no ExternalConfig, or a blank name, the built-in default name is used.
        return configured == null || configured.isBlank() ? "Layers" : configured.trim();
    }

    @PostMapping("/{slug}/page-draft")
    public ResponseEntity<Object> pageDraft(@PathVariable String slug,
            @RequestBody(required = false) Map<String, Object> body) {
        // Only templates that have a Page can be drafted; file-only templates get 404.
        var found = template(slug).filter(GuestTemplateCatalog.Template::hasPage);
        if (found.isEmpty()) return notFound();
        var t = found.get();
        // A missing body, a missing "fill" key or a non-string value all pass null to the parser.
        var fill = body != null && body.get("fill") instanceof String s ? s : null;
        try {
            // Only the template's own fill field names are accepted; a bad fill raises Rejected
            // carrying the HTTP status and error code used below.
            var values = GuestTemplateFill.parse(fill, t.fillFields().keySet());
            // no-store because the returned markdown includes guest-supplied values.
            return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(Map.of(
                    "slug", t.slug(), "title", t.title(), "kind", PAGE,
                    "lang", t.lang(), "markdown", GuestTemplateFill.markdown(t.markdown(), t.fillFields(), values)));
        } catch (GuestTemplateFill.Rejected e) {
            return ResponseEntity.status(e.status).cacheControl(CacheControl.noStore())
                    .body(Map.of("error", "Invalid fill", "code", e.code));
        }
    }

    /**
     * An empty slug makes the per-address key just the address.
     */
    boolean countView(String ip) { return countView(ip, ""); }

    /**
     * Counts a view. Returns {@code true} only when under both the
     * per-address and the global hourly ceiling.
     */
    boolean countView(String ip, String slug) {
        // The per-address check runs first, so a request refused there never touches the global
        // budget; one that passes it but is refused globally has still used up a per-address slot.
        if (perAddressExceeded(viewsByAddress, ip, slug)) return false;
        // Locks the controller instance, the same monitor used by countDownload and pages().
        synchronized (this) {
            long now = System.currentTimeMillis();
            // Example: a window opened at 10:00:00 is reset by the first call at or after
            // 11:00:00; if 5000 views arrive by 10:30, the rest are refused until then.
            if (now - viewWindowStartMs >= HOUR_MS) {
                viewWindowStartMs = now;
                viewsInWindow = 0;
            }
            // A refused call does not increment, so the count never passes the ceiling.
            if (viewsInWindow >= viewEventsPerHour) return false;
            viewsInWindow++;
            return true;
        }
    }

    /** Same two-tier shape for the download guard. */
    boolean countDownload(String ip) {
        // No slug is passed, so the limit of 30 per address per hour spans all templates and all
        // three download endpoints.
        if (perAddressExceeded(downloadsByAddress, ip)) return false;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - downloadWindowStartMs >= HOUR_MS) {
                downloadWindowStartMs = now;
                downloadsInWindow = 0;
            }
            if (downloadsInWindow >= downloadEventsPerHour) return false;
            downloadsInWindow++;
            return true;
        }
    }

    private static boolean perAddressExceeded(Cache<String, AtomicInteger> byAddress, String ip) {
        return perAddressExceeded(byAddress, ip, "");
    }

    /**
     * Per-address counting. A non-empty slug is folded into the key, so each
     * template gets its own bucket per address.
     */
    private static boolean perAddressExceeded(Cache<String, AtomicInteger> byAddress, String ip,
            String slug) {
        var address = ip != null && IP_LIKE.matcher(ip).matches() ? ip : "unknown";
        var key = slug == null || slug.isEmpty() ? address : address + " " + slug;
        // Caffeine creates the counter atomically per key, so concurrent first hits share one
        // AtomicInteger.
        var perAddress = byAddress.get(key, k -> new AtomicInteger());
        // Increment-then-compare allows hits 1 to 30 and refuses the 31st onward; refused hits
        // keep raising the counter until the bucket expires.
        return perAddress.incrementAndGet() > VIEW_EVENTS_PER_ADDRESS_PER_HOUR;
    }

    /** The optional download gate; null when no gate bean is present. */
    private DownloadGate gate;

    /**
     * Optional setter injection: without a DownloadGate bean the field stays null and every gate
     * check is skipped.
     */
    @Autowired(required = false)
    void setDownloadGate(DownloadGate gate) {
        this.gate = gate;
    }

    // Both stamped streams are memoized per slug:sha256.
    private final Cache<String, byte[]> markedPdfs =
            Caffeine.newBuilder().maximumSize(200).expireAfterAccess(Duration.ofHours(6)).build();
    /**
     * Both caches key on slug plus sha256, so changed template bytes get a fresh entry instead of
     * a stale stamp.
     */
    private final Cache<String, byte[]> markedFiles =
            Caffeine.newBuilder().maximumSize(200).expireAfterAccess(Duration.ofHours(6)).build();
    /**
     * Volatile so the lazy initializer in pages() can publish the instance without locking on
     * every read.
     */
    private volatile GuestTemplatePages pages;

    @GetMapping("/{slug}/download")
    public ResponseEntity<Object> download(@PathVariable String slug,
            @RequestParam(value = "from", required = false) String from,
            HttpServletRequest request) {
        // Page-only templates have no bytes to download and answer 404.
        var found = template(slug).filter(GuestTemplateCatalog.Template::isFile);
        if (found.isEmpty()) return notFound();
        var t = found.get();
        // HEAD requests skip counting and analytics below, so probing does not use up the guest's
        // budget.
        var head = "HEAD".equalsIgnoreCase(request.getMethod());
        // May be null for an anonymous caller; the gate decides what that means.
        var user = DownloadGate.currentUserId();
        // When clean downloads are refused, neither the rate limiter nor analytics runs.
        if (gate != null && !gate.allowsClean(user)) {
            // The refusal points at the free, stamped alternatives.
            var freePdf = "/v1/public/templates/" + t.slug() + "/pdf";
            // The marked-file link is only offered for formats the OOXML stamper supports;
            // otherwise it is null.
            var freeFile = MadeWithLayersOoxml.supports(t.ext()) ? "/v1/public/templates/" + t.slug() + "/marked" : null;
            // HEAD only gets the status.
            if (head)
                return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED).cacheControl(CacheControl.noStore()).build();
            return gate.refuse(user,
                    new DownloadGate.Refusal("template", t.ext(), t.slug(), from != null ? from : t.from(), freePdf, freeFile),
                    GuestTemplateAnalytics.botAgent(request.getHeader("User-Agent")) || InternalTraffic.isInternal(request));
        }
        // Counting and analytics happen only for GET, after the gate has let the request through.
        if (!head) {
            if (!countDownload(ClientIpResolver.resolve(request)))
                return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                        .header("Retry-After", Long.toString(DOWNLOAD_RETRY_AFTER_SECONDS))
                        .cacheControl(CacheControl.noStore())
                        .body(Map.of("error", "Download rate limit exceeded",
                                "code", "ERR_DOWNLOAD_LIMIT"));
            analytics.download(t, from != null ? from : t.from());
        }
        // The UTF-8 filename is written in the extended filename* form, so non-ASCII names
        // survive.
        var disposition = ContentDisposition.attachment()
                .filename(t.fileName(), StandardCharsets.UTF_8).build();
        // Never cached publicly while the download gate is enabled.
        var cache = gate != null && gate.enabled() ? CacheControl.noStore() : CacheControl.maxAge(Duration.ofMinutes(10)).cachePublic();
        // The raw catalog bytes are sent under the template's own media type; nosniff stops
        // browsers from reinterpreting them.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(t.mediaType()))
                .header("Content-Disposition", disposition.toString())
                .header("X-Content-Type-Options", "nosniff")
                .cacheControl(cache)
                .body(t.bytes());
    }

    /** The template rendered to PDF with the made-with stamp. */
    @GetMapping("/{slug}/pdf")
    public ResponseEntity<Object> markedPdf(@PathVariable String slug,
            @RequestParam(value = "from", required = false) String from,
            HttpServletRequest request) {
        var found = template(slug).filter(GuestTemplateCatalog.Template::isFile);
        if (found.isEmpty()) return notFound();
        var t = found.get();
        // The sign-in check comes before counting, so refused callers do not use up download
        // slots.
        var login = freeLogin(t, "pdf", from, request);
        if (login != null) return login;
        // The count is taken before rendering, so a request that later fails to render has still
        // been counted.
        if (!countDownload(ClientIpResolver.resolve(request)))
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .header("Retry-After", Long.toString(DOWNLOAD_RETRY_AFTER_SECONDS))
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of("error", "Download rate limit exceeded", "code", "ERR_DOWNLOAD_LIMIT"));
        // A null from the loader is not stored by Caffeine, so a failed render is retried on the
        // next request instead of being cached.
        var pdf = markedPdfs.get(t.slug() + ":" + t.sha256(), k -> {
            try {
                // With no NodeBrand bean the stamp receives a null line.
                var line = nodeBrand == null ? null : nodeBrand.madeWithPdfLine();
                return OfficeReadablePdf.render(t.fileName(), t.bytes())
                        .flatMap(bytes -> MadeWithLayersPdf.stamp(bytes, line))
                        .orElse(null);
            } catch (Exception e) {
                // Any rendering or stamping exception ends as the 422 below rather than a 500.
                return null;
            }
        });
        if (pdf == null)
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of("error", "Could not render PDF", "code", "ERR_TEMPLATE_PDF"));
        // The analytics mode "pdf" separates these downloads from clean ones.
        analytics.download(t, from != null ? from : t.from(), "pdf");
        // Strips one trailing extension of one to five letters or digits: "Budget.xlsx" becomes
        // "Budget.pdf" and "archive.tar.gz" becomes "archive.tar.pdf".
        var base = t.fileName().replaceFirst("\\.[A-Za-z0-9]{1,5}$", "");
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_PDF)
                .header("Content-Disposition", ContentDisposition.attachment()
                        .filename(base + ".pdf", StandardCharsets.UTF_8).build().toString())
                .header("X-Content-Type-Options", "nosniff")
                .cacheControl(freeCache())
                .body(pdf);
    }

    /**
     * The template file with a made-with stamp, for the formats
     * {@link MadeWithLayersOoxml} supports.
     */
    @GetMapping("/{slug}/marked")
    public ResponseEntity<Object> markedFile(@PathVariable String slug,
            @RequestParam(value = "from", required = false) String from,
            HttpServletRequest request) {
        var found = template(slug).filter(GuestTemplateCatalog.Template::isFile);
        if (found.isEmpty()) return notFound();
        var t = found.get();
        // Unsupported formats answer 404 before the gate or the counter is consulted.
        if (!MadeWithLayersOoxml.supports(t.ext()))
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of("error", "No marked file for this format", "code", "ERR_MARKED_FORMAT"));
        // Same sign-in gate as /pdf.
        var login = freeLogin(t, t.ext(), from, request);
        if (login != null) return login;
        if (!countDownload(ClientIpResolver.resolve(request)))
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .header("Retry-After", Long.toString(DOWNLOAD_RETRY_AFTER_SECONDS))
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of("error", "Download rate limit exceeded", "code", "ERR_DOWNLOAD_LIMIT"));
        // Memoized like the PDF; an empty stamp result becomes null, which answers 422 and is not
        // cached.
        var marked = markedFiles.get(t.slug() + ":" + t.sha256(),
                k -> MadeWithLayersOoxml.stamp(t.ext(), t.bytes(), nodeBrand == null ? null : nodeBrand.madeWithLine(t.lang())).orElse(null));
        if (marked == null)
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of("error", "Could not mark file", "code", "ERR_TEMPLATE_MARKED"));
        // Example: a docx download is recorded as "marked-docx".
        analytics.download(t, from != null ? from : t.from(), "marked-" + t.ext());
        // The stamped file keeps the original file name and media type.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(t.mediaType()))
                .header("Content-Disposition", ContentDisposition.attachment()
                        .filename(t.fileName(), StandardCharsets.UTF_8).build().toString())
                .header("X-Content-Type-Options", "nosniff")
                .cacheControl(freeCache())
                .body(marked);
    }

    /**
     * The shared sign-in gate for the free-file deliverables: the gate's
     * login-required response when the current user may not download free
     * files. Null = proceed.
     */
    private ResponseEntity<Object> freeLogin(GuestTemplateCatalog.Template t, String format, String from,
            HttpServletRequest request) {
        // No gate bean, or a user the gate allows free files, means proceed.
        if (gate == null || gate.allowsFree(DownloadGate.currentUserId())) return null;
        // Automated clients are flagged through SendLinkAnalytics here, while download uses the
        // bot and internal-traffic checks.
        return gate.loginRequired(new DownloadGate.Refusal("template", format, t.slug(),
                from != null ? from : t.from(), null), SendLinkAnalytics.automated(request.getHeader("User-Agent")));
    }

    /** Free-file streams are never cached publicly when anonymous free downloads are gated. */
    private CacheControl freeCache() {
        // Asks the gate about an anonymous (null) user: if anonymous free downloads are refused,
        // responses must not sit in shared caches.
        return gate != null && !gate.allowsFree(null) ? CacheControl.noStore() : CacheControl.maxAge(Duration.ofMinutes(10)).cachePublic();
    }

    /** A PNG preview of one page of the template document. */
    @GetMapping("/{slug}/preview")
    public ResponseEntity<Object> previewImage(@PathVariable String slug,
            @RequestParam(value = "w", defaultValue = "960") int width,
            @RequestParam(value = "page", defaultValue = "1") int page) {
        var found = template(slug).filter(GuestTemplateCatalog.Template::isFile);
        if (found.isEmpty()) return notFound();
        var t = found.get();
        // Rounds the request up to the nearest allowed width: 500 gives 960, 100 or a negative
        // value gives 480, and anything above 1440 is capped at 1440.
        var w = PREVIEW_WIDTHS.stream().filter(c -> c >= width).findFirst().orElse(PREVIEW_WIDTHS.get(PREVIEW_WIDTHS.size() - 1));
        // Page 1 of a non-slide file goes through the thumbnail path; every other page
        // (page 2+, or any slide) renders from the page cache.
        var box = page == 1 && !"pptx".equals(t.ext());
        var png = box
                ? preview.thumbnail("guest-template:" + t.slug() + ":" + t.sha256() + ":" + w,
                        t.fileName(), t.bytes(), w, null)
                : pages().page(t, page, w);
        if (png.isEmpty()) return notFound();
        return ResponseEntity.ok().contentType(MediaType.IMAGE_PNG)
                .cacheControl(CacheControl.maxAge(Duration.ofHours(6)).cachePublic())
                .body(png.get());
    }

    /** Built lazily on first use. */
    private GuestTemplatePages pages() {
        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from both building it.
        var p = pages;
        if (p == null) synchronized (this) {
            if (pages == null) pages = new GuestTemplatePages(preview);
            p = pages;
        }
        return p;
    }

    // ---- Synthetic read-only WOPI host -------------------------------------

    private static final SecureRandom RANDOM = new SecureRandom();

    /** 16 random hex digits identifying one open. */
    static String viewerId() {
        // Eight random bytes give exactly 16 lowercase hex digits, the shape isFileIdOf requires.
        var bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** open mints `<slug>.<viewerHex16>`; the bare slug is accepted too. */
    static boolean isFileIdOf(String slug, String fileId) {
        if (fileId == null || slug == null) return false;
        // Pattern.quote keeps regex characters in the slug literal, and matches() needs the whole
        // id to fit; an uppercase hex suffix is refused.
        return fileId.equals(slug) || fileId.matches(Pattern.quote(slug) + "\\.[0-9a-f]{16}");
    }

    private Optional<GuestTemplateCatalog.Template> wopiTemplate(String slug, String fileId) {
        if (!isFileIdOf(slug, fileId)) return Optional.empty();
        // The slug check is repeated on the found template, so a catalog lookup that returns a
        // different slug is not served.
        return template(slug).filter(t -> t.isFile() && t.slug().equals(slug));
    }

    @GetMapping("/{slug}/wopi/files/{fileId}")
    public ResponseEntity<Object> checkFileInfo(@PathVariable String slug, @PathVariable String fileId,
            @RequestParam(value = "access_token", required = false) String accessToken) {
        var found = wopiTemplate(slug, fileId);
        if (found.isEmpty()) return notFound();
        var t = found.get();
        var out = new LinkedHashMap<String, Object>();
        out.put("BaseFileName", t.fileName());
        // Size is the byte length of the catalog file, and Version is its sha256, so the editor
        // sees a new version whenever the bytes change.
        out.put("Size", t.bytes().length);
        out.put("Version", t.sha256());
        // Every viewer gets the same synthetic owner and user identities.
        out.put("OwnerId", "layers-templates");
        out.put("UserId", "guest-template-viewer");
        out.put("UserFriendlyName", "Guest");
        // Read-only: no writes, locks, updates or renames are offered.
        out.put("UserCanWrite", false);
        out.put("ReadOnly", true);
        out.put("UserCanNotWriteRelative", true);
        out.put("SupportsLocks", false);
        out.put("SupportsUpdate", false);
        out.put("SupportsRename", false);
        // Printing and exporting stay allowed even though writing is not.
        out.put("DisablePrint", false);
        out.put("DisableExport", false);
        out.put("LicenseCheckForEditIsEnabled", false);
        return ResponseEntity.ok(out);
    }

    @GetMapping("/{slug}/wopi/files/{fileId}/contents")
    public ResponseEntity<Object> getFile(@PathVariable String slug, @PathVariable String fileId,
            @RequestParam(value = "access_token", required = false) String accessToken) {
        var found = wopiTemplate(slug, fileId);
        if (found.isEmpty()) return notFound();
        var t = found.get();
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(t.mediaType()))
                .header("X-WOPI-ItemVersion", t.sha256())
                .cacheControl(CacheControl.maxAge(Duration.ofMinutes(10)).cachePublic())
                .body(t.bytes());
    }

    /** Lock ops answer success; everything else refuses. */
    @PostMapping("/{slug}/wopi/files/{fileId}")
    public ResponseEntity<Object> fileOperation(@PathVariable String slug, @PathVariable String fileId,
            @RequestHeader(value = "X-WOPI-Override", required = false) String override) {
        if (wopiTemplate(slug, fileId).isEmpty()) return notFound();
        // Example: " lock " becomes "LOCK"; a missing header becomes "", which falls to the 403.
        var op = override == null ? "" : override.trim().toUpperCase(Locale.ROOT);
        return switch (op) {
            // Lock calls succeed without storing any lock, so editors can open a session on a file
            // that cannot be saved.
            case "LOCK", "UNLOCK", "REFRESH_LOCK", "GET_LOCK" -> ResponseEntity.ok().build();
            default -> readOnly();
        };
    }

    @PostMapping("/{slug}/wopi/files/{fileId}/contents")
    public ResponseEntity<Object> putFile(@PathVariable String slug, @PathVariable String fileId) {
        // Unknown ids answer 404; valid ones are always refused with 403.
        if (wopiTemplate(slug, fileId).isEmpty()) return notFound();
        return readOnly();
    }

    private static ResponseEntity<Object> readOnly() {
        // The message points the guest at saving a copy to their Drive after signing in.
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("error", "Templates are read-only. Sign in and save a copy to your Drive to edit.",
                        "code", "ERR_TEMPLATE_READ_ONLY"));
    }
}
