package com.eldanix.service.unfurl;

import com.eldanix.log.LoggingService;

import java.io.ByteArrayInputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Service;

/**
 * Resolves a pasted URL into a rich preview card (og:image, title,
 * description). Pages are fetched server-side.
 *
 * Safety model (SSRF): only http/https on the standard web ports is
 * fetched. `localhost`, `.localhost` and `.internal` names are refused
 * outright; any other host is resolved and refused when ANY of its
 * addresses is loopback, any-local, link-local, site-local, multicast,
 * IPv6 unique-local or IPv4 shared address space (100.64.0.0/10);
 * resolution failure is answered "unreachable".
 * Every redirect hop is re-checked before connecting (see {@link #gate}).
 *
 * Hardening contract for the whole service:
 *  - Global outbound concurrency cap: at most MAX_CONCURRENT_FETCHES
 *    extractions run at once (acquire waits up to OUTBOUND_WAIT_MS
 *    for a slot and fails with "timeout" beyond that).
 *  - Cache-stampede shield: concurrent lookups for the same URL
 *    coalesce onto one in-flight extraction; everyone else blocks
 *    briefly on its result instead of all fetching.
 *  - Total wall-clock budget ({@link Deadline}): the fetch attempts,
 *    every redirect hop, any social retry and the image measurement
 *    all draw from one TOTAL_BUDGET_MS budget.
 *  - Tracking query parameters are stripped during normalization.
 *  - Distinct outcome statuses (ok / no_metadata / unreachable /
 *    timeout / blocked).
 */
@Service
public class LinkPreviewService {

    /** Outcome statuses returned by {@link #previewOrStatus} (and carried
     *  on a {@link LinkPreview}). */
    public static final String STATUS_OK = "ok";
    public static final String STATUS_NO_METADATA = "no_metadata";
    public static final String STATUS_UNREACHABLE = "unreachable";
    public static final String STATUS_TIMEOUT = "timeout";
    public static final String STATUS_BLOCKED = "blocked";

    /** A realistic desktop browser UA, used for the first attempt at every
     *  URL and for image probes. */
    private static final String BROWSER_UA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Safari/537.36";
    /** Social-platform crawler UA, used for one retry when the browser
     *  view yields neither an image nor a description. */
    private static final String SOCIAL_UA = "facebookexternalhit/1.1 "
            + "(+http://www.facebook.com/externalhit_uatext.php)";
    private static final int TIMEOUT_MS = 4000;
    /** Largest page body read. */
    private static final int MAX_BODY_BYTES = 1_500_000;
    /** Redirects are followed manually, at most this many hops. */
    private static final int MAX_REDIRECTS = 4;
    /** Image-dimension probe: tight timeout, small read. We never want
     *  to block card delivery on a slow thumbnail. */
    private static final int IMAGE_TIMEOUT_MS = 3000;
    /** Read at most this much of the image to learn its size. */
    private static final int IMAGE_PROBE_BYTES = 256 * 1024;
    /** A linked image with a known side below this is dropped from the
     *  preview. */
    private static final int MIN_IMAGE_SIDE = 100;

    // Favicon size policy (side of the advertised `sizes`):
    // PREFERRED_ICON_SIDE..MAX_ICON_SIDE > larger than MAX_ICON_SIDE > smaller.
    private static final int MAX_ICON_SIDE = 256;
    private static final int PREFERRED_ICON_SIDE = 32;

    /** Whole-pipeline wall-clock budget, shared by every fetch of one
     *  extraction (every hop, social retry and image probe). */
    private static final long TOTAL_BUDGET_MS = 12_000;

    /** Global cap on concurrent extractions. Beyond this the job waits
     *  briefly then fails fast. */
    private static final int MAX_CONCURRENT_FETCHES = 16;
    /** How long an extraction waits for a free fetch slot before the
     *  URL is answered "timeout". */
    private static final long OUTBOUND_WAIT_MS = 2_000;

    /** How long a successful extraction stays cached. */
    private static final long POSITIVE_TTL_MS = 86_400_000L;
    /** Failure outcomes are short-lived. */
    private static final long NEGATIVE_TTL_MS = 1_800_000L;
    /** A {@code refresh} caller bypasses a cache entry at least this old. */
    private static final long REFRESH_MIN_AGE_MS = 60L * 1000;

    /** How long a caller waits for another caller's in-flight extraction
     *  of the same URL before answering "timeout". */
    private static final long SHARED_FETCH_WAIT_MS = 15_000;

    /** Bounds the cache so URL churn can't grow the heap without limit;
     *  on overflow the whole map is cleared. */
    private static final int MAX_CACHE = 1000;

    public record LinkPreview(
            /** The page URL after redirects, or the requested URL on failure. */
            String url,
            String title,
            String description,
            String image,
            String siteName,
            String favicon,
            Integer imageWidth,
            Integer imageHeight,
            /** {@link #STATUS_OK} when usable metadata came back; otherwise
             *  "no_metadata" / "unreachable" / "timeout" / "blocked". */
            String status) {}

    /** Extraction knobs. {@link #CARD} measures images, drops small ones
     *  and retries as a social bot; {@link #RAW} does none of that. */
    public record Options(boolean measureImage, boolean dropSmallImages, boolean retryAsSocialBot) {
        public static final Options CARD = new Options(true, true, true);
        public static final Options RAW = new Options(false, false, false);
    }

    /** Query parameters that are pure tracking — stripped during
     *  normalization, together with every utm_* parameter. */
    private static final Set<String> TRACKING_PARAMS = Set.of(
            "fbclid", "gclid", "yclid", "msclkid", "igshid",
            "mc_cid", "mc_eid", "_openstat");

    private final LoggingService loggingService;
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    /** At most one live extraction per cache key; concurrent
     *  callers wait on the shared result instead of stampeding. */
    private final ConcurrentHashMap<String, CompletableFuture<LinkPreview>> inFlight =
            new ConcurrentHashMap<>();
    private final Semaphore outbound = new Semaphore(MAX_CONCURRENT_FETCHES);

    public LinkPreviewService(LoggingService loggingService) {
        this.loggingService = loggingService;
    }

    private record CacheEntry(LinkPreview value, long storedAt, long expiresAt) {}

    /** Outcome of a bounded fetch attempt: a successful response and its
     *  final URL, or the failure status to report. */
    private record Fetched(Connection.Response response, String finalUrl, String status) {
        static Fetched failed(String status) { return new Fetched(null, null, status); }
    }

    /** Internal extraction result: the preview plus whether its `image` came
     *  from an Open Graph tag (og:image*) as opposed to the twitter/legacy
     *  fallbacks — only OG images carry trusted dimensions (see
     *  extractWithSource). */
    private record Extracted(LinkPreview preview, boolean imageFromOpenGraph) {}

    /** Absolute wall-clock cutoff shared by every fetch attempt in one
     *  resolveFresh call. */
    private static final class Deadline {
        private final long endsAt;

        Deadline(long budgetMs) {
            this.endsAt = System.currentTimeMillis() + budgetMs;
        }

        boolean expired() {
            return System.currentTimeMillis() >= endsAt;
        }

        /** Milliseconds left, capped at {@code cap}. Never below 1 — jsoup
         *  reads a 0 timeout as "no timeout". */
        int remaining(int cap) {
            long left = endsAt - System.currentTimeMillis();
            return (int) Math.min(cap, Math.max(1, left));
        }
    }

    /** {@link #previewOrStatus} reduced to usable previews: every outcome
     *  other than "ok" is empty. */
    public Optional<LinkPreview> preview(String rawUrl) {
        return preview(rawUrl, false, Options.CARD);
    }

    /** Gated lookup; {@code refresh} bypasses a cache entry at least
     *  {@link #REFRESH_MIN_AGE_MS} old. */
    public Optional<LinkPreview> preview(String rawUrl, boolean refresh) {
        return preview(rawUrl, refresh, Options.CARD);
    }

    /** Gated lookup with explicit extraction {@link Options}. */
    public Optional<LinkPreview> preview(String rawUrl, boolean refresh, Options options) {
        LinkPreview result = previewOrStatus(rawUrl, refresh, options);
        return STATUS_OK.equals(result.status()) ? Optional.of(result) : Optional.empty();
    }

    /** Cached lookup returning the outcome in {@link LinkPreview#status()}:
     *  "ok" for a usable preview, otherwise STATUS_NO_METADATA /
     *  STATUS_UNREACHABLE / STATUS_TIMEOUT / STATUS_BLOCKED. */
    public LinkPreview previewOrStatus(String rawUrl, boolean refresh) {
        return previewOrStatus(rawUrl, refresh, Options.CARD);
    }

    /** Cached lookup with explicit extraction {@link Options}; the
     *  options are part of the cache key, so {@link Options#RAW}
     *  results never serve a {@link Options#CARD} caller. */
    public LinkPreview previewOrStatus(String rawUrl, boolean refresh, Options options) {
        if (rawUrl == null || rawUrl.isBlank()) return failure(null, STATUS_BLOCKED);
        String url = normalize(rawUrl);
        if (url == null) return failure(rawUrl.trim(), STATUS_BLOCKED);
        // RAW must never collide with a CARD entry for the same
        // normalized URL — their contents differ by construction.
        String key = options.equals(Options.CARD) ? url : url + " #raw";

        LinkPreview cached = cached(key, refresh);
        if (cached != null) return cached;

        // Coalesce: exactly one caller does the work for a given key.
        CompletableFuture<LinkPreview> mine = new CompletableFuture<>();
        var shared = inFlight.putIfAbsent(key, mine);
        if (shared != null) {
            // Another caller owns this extraction — wait for its result.
            return awaitShared(shared, key, url);
        }
        try {
            LinkPreview preview = resolveGuarded(url, options);
            if (cache.size() > MAX_CACHE) cache.clear();
            long now = System.currentTimeMillis();
            long ttl = STATUS_OK.equals(preview.status())
                    ? POSITIVE_TTL_MS : NEGATIVE_TTL_MS;
            cache.put(key, new CacheEntry(preview, now, now + ttl));
            mine.complete(preview);
            return preview;
        } finally {
            // Any escape path still completes the future so waiters never
            // hang; the in-flight entry is always dropped.
            if (!mine.isDone()) mine.complete(failure(url, STATUS_UNREACHABLE));
            inFlight.remove(key, mine);
        }
    }

    /** A usable (un-expired) cached outcome, or null to go extract:
     *  misses, expired entries, and {@code refresh} callers whose
     *  entry is at least {@link #REFRESH_MIN_AGE_MS} old. */
    private LinkPreview cached(String key, boolean refresh) {
        CacheEntry hit = cache.get(key);
        if (hit == null) return null;
        long now = System.currentTimeMillis();
        if (hit.expiresAt() <= now) return null;
        if (refresh && now - hit.storedAt() >= REFRESH_MIN_AGE_MS) return null;
        return hit.value();
    }

    /** Waits (bounded) for the caller that owns this key's extraction.
     *  Past the bound the result is answered from the cache, else
     *  "timeout" (not cached). */
    private LinkPreview awaitShared(CompletableFuture<LinkPreview> shared, String key, String url) {
        try {
            return shared.get(SHARED_FETCH_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failure(url, STATUS_UNREACHABLE);
        } catch (Exception e) {
            // Owner failed or the wait ran out — fall back to whatever is
            // cached, else timeout.
            CacheEntry hit = cache.get(key);
            return hit != null ? hit.value() : failure(url, STATUS_TIMEOUT);
        }
    }

    /** Extraction behind the global concurrency bound. Admission wait
     *  is capped (OUTBOUND_WAIT_MS) so a saturated fetcher fails fast
     *  instead of queueing unboundedly; anything that still escapes
     *  maps to a status rather than propagating into the waiters. */
    private LinkPreview resolveGuarded(String url, Options options) {
        boolean admitted = false;
        try {
            admitted = outbound.tryAcquire(OUTBOUND_WAIT_MS, TimeUnit.MILLISECONDS);
            if (!admitted) return failure(url, STATUS_TIMEOUT);
            return resolveFresh(url, options, new Deadline(TOTAL_BUDGET_MS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failure(url, STATUS_UNREACHABLE);
        } catch (Exception e) {
            return failure(url, STATUS_UNREACHABLE);
        } finally {
            if (admitted) outbound.release();
        }
    }

    /** One full extraction attempt (first fetch → optional social retry
     *  → image measure), every step bounded by the shared {@code deadline}. */
    private LinkPreview resolveFresh(String url, Options options, Deadline deadline) {
        // First attempt as a realistic browser.
        Fetched page = load(url, BROWSER_UA, deadline);
        if (page.status() != null) {
            return failure(url, page.status());
        }
        Document doc;
        try {
            doc = page.response().parse();
        } catch (Exception e) {
            return failure(url, STATUS_UNREACHABLE);
        }
        Extracted extracted = extractWithSource(doc, page.finalUrl());
        LinkPreview meta = extracted.preview();
        // Whether meta.image is an Open Graph image — only those carry trusted
        // dimensions; twitter:image / image_src can point at assets of unknown size.
        boolean imageFromOpenGraph = extracted.imageFromOpenGraph();

        // When the browser view has neither image nor description, retry once
        // as a social bot; merge() fills in only what the first view lacked.
        if (options.retryAsSocialBot() && isBlank(meta.image()) && isBlank(meta.description())
                && !deadline.expired()) {
            Fetched asBot = load(url, SOCIAL_UA, deadline);
            if (asBot.status() == null) {
                try {
                    Extracted alt = extractWithSource(asBot.response().parse(), asBot.finalUrl());
                    if (isBlank(meta.image()) && !isBlank(alt.preview().image())) {
                        imageFromOpenGraph = alt.imageFromOpenGraph(); // the image actually USED came from the bot view
                    }
                    meta = merge(meta, alt.preview());
                } catch (Exception ignored) {
                    // Bot view unparseable — keep the first extraction.
                }
            }
        }

        String image = meta.image();
        Integer width = imageFromOpenGraph ? meta.imageWidth() : null;
        Integer height = imageFromOpenGraph ? meta.imageHeight() : null;
        // When we have an image but no size yet, probe the bytes once. A failed
        // or inconclusive probe leaves the size unknown and the image is kept.
        if (options.measureImage() && image != null && (width == null || height == null)) {
            int[] measured = measure(image, deadline);
            if (measured != null) {
                width = measured[0];
                height = measured[1];
            }
        }
        // Drop an image that is KNOWN to be too small.
        if (options.dropSmallImages() && image != null && width != null && height != null
                && (width < MIN_IMAGE_SIDE || height < MIN_IMAGE_SIDE)) {
            image = null;
            width = null;
            height = null;
        }
        if (isBlank(meta.title()) && isBlank(image)) {
            return failure(meta.url(), STATUS_NO_METADATA);
        }
        return new LinkPreview(meta.url(), meta.title(), meta.description(), image, meta.siteName(),
                meta.favicon(), width, height, STATUS_OK);
    }

    /** Follows up to MAX_REDIRECTS redirects manually (JSoup is told not
     *  to), re-checking every hop against the SSRF gate before connecting.
     *  Never throws: failure surfaces as a status. */
    private Fetched fetch(String url, String userAgent, int timeoutMs, int maxBody, Deadline deadline) {
        String target = url;
        try {
            for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
                if (deadline.expired()) return Fetched.failed(STATUS_TIMEOUT);
                URI parsed;
                try {
                    parsed = new URI(target);
                } catch (Exception e) {
                    return Fetched.failed(STATUS_BLOCKED);
                }
                String refusal = gate(parsed);
                if (refusal != null) return Fetched.failed(refusal);

                Connection.Response response = Jsoup.connect(target)
                        .userAgent(userAgent)
                        .header("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.8")
                        .timeout(deadline.remaining(timeoutMs))
                        .maxBodySize(maxBody)
                        .followRedirects(false)
                        .ignoreHttpErrors(true)
                        .ignoreContentType(true)
                        .execute();
                int code = response.statusCode();
                if (code >= 300 && code < 400) {
                    String location = absoluteHttp(response.header("Location"), target);
                    if (location == null) return Fetched.failed(STATUS_UNREACHABLE);
                    target = location;
                    continue;
                }
                if (code != 200) return Fetched.failed(STATUS_UNREACHABLE);
                return new Fetched(response, target, null);
            }
            return Fetched.failed(STATUS_UNREACHABLE); // too many hops
        } catch (SocketTimeoutException e) {
            return Fetched.failed(STATUS_TIMEOUT);
        } catch (Exception e) {
            return Fetched.failed(STATUS_UNREACHABLE);
        }
    }

    /** Fetch and require HTML (for page metadata). A non-HTML body has no
     *  metadata to extract, so it maps to NO_METADATA. */
    private Fetched load(String url, String userAgent, Deadline deadline) {
        Fetched fetched = fetch(url, userAgent, TIMEOUT_MS, MAX_BODY_BYTES, deadline);
        if (fetched.status() != null) return fetched;
        String contentType = fetched.response().contentType();
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("text/html")) {
            return Fetched.failed(STATUS_NO_METADATA);
        }
        return fetched;
    }

    /** Reads an image's pixel dimensions with one bounded fetch and ImageIO. Returns
     *  {width,height} or null if unknown (non-image, unreadable format, slow, or
     *  malformed). A null here never blocks the preview. */
    private int[] measure(String imageUrl, Deadline deadline) {
        Fetched fetched = fetch(imageUrl, BROWSER_UA, IMAGE_TIMEOUT_MS, IMAGE_PROBE_BYTES, deadline);
        if (fetched.status() != null) return null;
        String contentType = fetched.response().contentType();
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) return null;
        try (ImageInputStream in = new MemoryCacheImageInputStream(
                new ByteArrayInputStream(fetched.response().bodyAsBytes()))) {
            // Parse whichever reader claims the format; dimensions only, no pixel decode.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Extraction returning just the preview, without the image provenance. */
    static LinkPreview extract(Document doc, String finalUrl) {
        return extractWithSource(doc, finalUrl).preview();
    }

    /** Pulls OG / Twitter / classic metadata out of the parsed page, remembering
     *  whether the image came from an Open Graph tag so downstream dimension
     *  trust can be judged by provenance. */
    private static Extracted extractWithSource(Document doc, String finalUrl) {
        String title = firstNonBlank(meta(doc, "og:title"), meta(doc, "twitter:title"),
                text(doc.title()));
        String description = firstNonBlank(meta(doc, "og:description"),
                meta(doc, "twitter:description"), metaName(doc, "description"));
        String ogImage = firstNonBlank(metaUrl(doc, "og:image", finalUrl),
                metaUrl(doc, "og:image:url", finalUrl), metaUrl(doc, "og:image:secure_url", finalUrl));
        String image = firstNonBlank(ogImage, metaUrl(doc, "twitter:image", finalUrl),
                metaUrl(doc, "twitter:image:src", finalUrl), linkUrl(doc, "image_src", finalUrl));
        boolean imageFromOpenGraph = ogImage != null && ogImage.equals(image);
        String siteName = firstNonBlank(meta(doc, "og:site_name"), hostOf(finalUrl));
        String favicon = favicon(doc, finalUrl);
        // og:image:width/height are honoured ONLY when the image itself came from
        // an Open Graph tag; a twitter:image / image_src fallback may be a
        // different asset of unknown size, so its size is left null.
        Integer imageWidth = imageFromOpenGraph ? positiveInt(meta(doc, "og:image:width")) : null;
        Integer imageHeight = imageFromOpenGraph ? positiveInt(meta(doc, "og:image:height")) : null;
        return new Extracted(new LinkPreview(finalUrl, clamp(title, 300), clamp(description, 600),
                image, siteName, favicon, imageWidth, imageHeight, null), imageFromOpenGraph);
    }

    /** Unions two extractions of the SAME URL — the first view wins,
     *  the other view fills gaps. The other view's image is adopted
     *  together with its own dimensions when the first view had none,
     *  so a URL and dimensions never describe different assets. */
    private static LinkPreview merge(LinkPreview base, LinkPreview other) {
        boolean takeImage = isBlank(base.image()) && !isBlank(other.image());
        return new LinkPreview(base.url(),
                firstNonBlank(base.title(), other.title()),
                firstNonBlank(base.description(), other.description()),
                takeImage ? other.image() : base.image(),
                firstNonBlank(base.siteName(), other.siteName()),
                firstNonBlank(base.favicon(), other.favicon()),
                takeImage ? other.imageWidth() : base.imageWidth(),
                takeImage ? other.imageHeight() : base.imageHeight(),
                null);
    }

    /** Picks the page's icon: apple-touch-icon preferred, then rel=icon.
     *  Within a rank the best advertised size wins (see {@link #iconScore});
     *  document order breaks exact ties. SVG icons are skipped. Falls back
     *  to /favicon.ico on the page's origin. */
    static String favicon(Document doc, String finalUrl) {
        String bestHref = null;
        int bestRank = Integer.MAX_VALUE;
        int bestScore = Integer.MIN_VALUE;
        for (Element link : doc.select("link[href]")) {
            int rank = iconRank(link.attr("rel"));
            if (rank < 0) continue;
            String href = absoluteAttr(link, "href", finalUrl);
            if (href == null || isVector(href, link.attr("type"))) continue;
            int score = iconScore(largestSide(link.attr("sizes")));
            // Win the rank first, then the score.
            if (rank < bestRank || (rank == bestRank && score > bestScore)) {
                bestHref = href;
                bestRank = rank;
                bestScore = score;
            }
        }
        return bestHref != null ? bestHref : absoluteHttp("/favicon.ico", finalUrl);
    }

    /** Rank for candidate {@code rel} tokens: Apple touch icon first,
     *  ordinary icon next; rel values without an icon token (e.g.
     *  mask-icon) are NOT candidates. -1 means not a candidate. */
    private static int iconRank(String rel) {
        if (rel == null || rel.isBlank()) return -1;
        int rank = -1;
        for (String token : rel.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (token.equals("apple-touch-icon") || token.equals("apple-touch-icon-precomposed")) {
                return 0;
            }
            if (token.equals("icon")) rank = 1;
        }
        return rank;
    }

    /** Score for an advertised side: anything 32..256 (the target band) always
     *  beats a larger icon; among larger ones, closer to 256 is preferred;
     *  anything below 32 ranks below both; an unknown size scores 0. */
    private static int iconScore(int side) {
        if (side <= 0) return 0;
        if (side >= PREFERRED_ICON_SIDE && side <= MAX_ICON_SIDE) return 3000 + side;
        if (side > MAX_ICON_SIDE) return 2000 - Math.min(999 - PREFERRED_ICON_SIDE, side - MAX_ICON_SIDE);
        return 1000 + side;
    }

    /** Canonicalizes a URL for the cache key and fetching: lowercased scheme,
     *  ASCII lowercased host, default port dropped, empty path made "/",
     *  tracking parameters stripped. Null for blank or unparseable input. */
    static String normalize(String rawUrl) {
        if (rawUrl == null || rawUrl.isBlank()) return null;
        String url = rawUrl.trim().replace(" ", "%20");
        java.net.URI uri;
        try {
            uri = new java.net.URI(url);
        } catch (Exception e) {
            return null;
        }
        String rebuilt = rebuild(uri, true);
        // URLs that cannot be rebuilt fall back to the trimmed input; the
        // fetch gate still checks them.
        return rebuilt != null ? rebuilt : url;
    }

    /** {@code dropTracking} applies {@link #withoutTracking}. */
    private static String rebuild(java.net.URI uri, boolean dropTracking) {
        String scheme = uri.getScheme();
        // Opaque or authority-less targets (javascript:, data:, bare paths)
        // are not rebuilt.
        String authority = uri.getRawAuthority();
        if (scheme == null || authority == null) return null;
        scheme = scheme.toLowerCase(Locale.ROOT);

        // Decompose ourselves so userinfo survives untouched. The IPv6
        // brackets in getRawAuthority are the literal-vs-port disambiguator.
        String userinfo = null;
        String host;
        String port = null;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userinfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
        }
        int colon = authority.lastIndexOf(':');
        if (colon >= 0 && authority.indexOf(']') < colon) { // port, not an IPv6 sep
            host = authority.substring(0, colon);
            port = authority.substring(colon + 1);
        } else {
            host = authority;
        }
        try {
            host = IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
        if (host.isBlank()) return null;

        StringBuilder out = new StringBuilder(scheme).append("://");
        if (userinfo != null) out.append(userinfo).append('@');
        out.append(host);
        if (port != null && !port.isBlank()) {
            boolean defaultPort = (port.equals("80") && scheme.equals("http"))
                    || (port.equals("443") && scheme.equals("https"));
            if (!defaultPort) out.append(':').append(port);
        }
        // Guarantee a path after the authority.
        String path = uri.getRawPath();
        out.append(path == null || path.isEmpty() ? "/" : path);
        String query = dropTracking ? withoutTracking(uri.getRawQuery()) : uri.getRawQuery(); // percent-encodings preserved verbatim
        if (query != null && !query.isEmpty()) out.append('?').append(query);
        return out.toString();
    }

    /** Drops utm_* and the known tracking params ({@link #TRACKING_PARAMS});
     *  every other parameter passes through byte for byte. Returns null for
     *  an empty result. */
    private static String withoutTracking(String query) {
        if (query == null || query.isEmpty()) return null;
        StringBuilder kept = new StringBuilder();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = (eq >= 0 ? pair.substring(0, eq) : pair).toLowerCase(Locale.ROOT);
            if (name.startsWith("utm_") || TRACKING_PARAMS.contains(name)) continue;
            if (kept.length() > 0) kept.append('&');
            kept.append(pair);
        }
        return kept.length() == 0 ? null : kept.toString();
    }

    /** True when {@link #gate} lets the target through. */
    private boolean isSafe(java.net.URI uri) {
        return gate(uri) == null;
    }

    /** Null when the target may be fetched, else the {@code STATUS_*} to
     *  report: BLOCKED for a missing or unsupported scheme, a missing host,
     *  a non-standard port, an internal name or any non-public address;
     *  UNREACHABLE when the host does not resolve. */
    private String gate(java.net.URI uri) {
        if (uri == null) return STATUS_BLOCKED;
        String scheme = uri.getScheme();
        if (scheme == null) return STATUS_BLOCKED;
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return STATUS_BLOCKED;

        String host = asciiHost(uri);
        if (host == null || host.isBlank()) return STATUS_BLOCKED;

        int port = uri.getPort();
        if (port != -1 && port != 80 && port != 443) return STATUS_BLOCKED;

        // Names refused without resolution.
        if (host.equals("localhost") || host.endsWith(".localhost")) return STATUS_BLOCKED;
        if (host.endsWith(".internal")) return STATUS_BLOCKED;

        InetAddress[] resolved;
        try {
            resolved = InetAddress.getAllByName(host);
        } catch (Exception e) {
            return STATUS_UNREACHABLE; // any resolution failure → unreachable
        }
        // Refuse the host if ANY of its addresses is non-public.
        for (InetAddress addr : resolved) {
            if (addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isLinkLocalAddress()
                    || addr.isSiteLocalAddress() || addr.isMulticastAddress() || isUniqueLocalIpv6(addr)
                    || isSharedAddressSpace(addr)) {
                return STATUS_BLOCKED;
            }
        }
        return null;
    }

    /** Host as ASCII (lowercased), or null if none. Tries
     *  java.net.URI.getHost first and falls back to extracting the host
     *  from the raw authority when that yields none. */
    private static String asciiHost(java.net.URI uri) {
        String host = uri.getHost();
        if (host != null && !host.isBlank()) return host.toLowerCase(Locale.ROOT);
        String authority = uri.getRawAuthority();
        if (authority == null || authority.isBlank()) return null;
        String rest = authority;
        int at = rest.lastIndexOf('@');
        if (at >= 0) rest = rest.substring(at + 1);
        int colon = rest.lastIndexOf(':');
        if (colon >= 0 && rest.indexOf(']') < colon) rest = rest.substring(0, colon);
        try {
            String ascii = IDN.toASCII(rest, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
            return ascii.isBlank() ? null : ascii;
        } catch (Exception e) {
            return null;
        }
    }

    /** IPv6 unique-local address (fc00::/7). */
    private boolean isUniqueLocalIpv6(InetAddress addr) {
        byte[] a = addr.getAddress();
        return a.length == 16 && (a[0] & 0xfe) == 0xfc;
    }

    /** IPv4 shared address space (100.64.0.0/10, carrier-grade NAT). */
    private boolean isSharedAddressSpace(InetAddress addr) {
        byte[] a = addr.getAddress();
        return a.length == 4 && (a[0] & 0xff) == 100 && (a[1] & 0xc0) == 0x40;
    }

    private static LinkPreview failure(String url, String status) {
        return new LinkPreview(url, null, null, null, hostOf(url), null, null, null, status);
    }

    /** The meta element with the given property, falling back to one with
     *  that name. */
    private static Element metaElement(Document doc, String property) {
        Element el = doc.selectFirst("meta[property=" + cssEscape(property) + "]");
        if (el == null) el = doc.selectFirst("meta[name=" + cssEscape(property) + "]");
        return el;
    }

    private static String meta(Document doc, String property) {
        Element el = metaElement(doc, property);
        return el != null ? text(el.attr("content")) : null;
    }

    private static String metaUrl(Document doc, String property, String baseUrl) {
        Element el = metaElement(doc, property);
        return el != null ? absoluteAttr(el, "content", baseUrl) : null;
    }

    private static String linkUrl(Document doc, String rel, String baseUrl) {
        Element el = doc.selectFirst("link[rel=" + cssEscape(rel) + "][href]");
        return el != null ? absoluteAttr(el, "href", baseUrl) : null;
    }

    private static String metaName(Document doc, String name) {
        Element el = doc.selectFirst("meta[name=" + cssEscape(name) + "]");
        return el != null ? text(el.attr("content")) : null;
    }

    /** Absolutizes a URL attribute: jsoup's "abs:" resolution first, else the
     *  raw value resolved against {@code baseUrl}. Only http(s) results are
     *  kept. */
    private static String absoluteAttr(Element el, String attr, String baseUrl) {
        String abs = httpOrNull(text(el.attr("abs:" + attr)));
        return abs != null ? abs : absoluteHttp(el.attr(attr), baseUrl);
    }

    /** Resolves a (possibly relative) URL value against {@code baseUrl} with
     *  java.net.URI, keeping it only if it lands on http(s). */
    private static String absoluteHttp(String raw, String baseUrl) {
        if (raw == null || raw.isBlank() || baseUrl == null) return null;
        try {
            URI resolved = URI.create(baseUrl).resolve(raw.trim().replace(" ", "%20"));
            return httpOrNull(resolved.toString());
        } catch (Exception e) {
            return null;
        }
    }

    private static String httpOrNull(String url) {
        if (url == null || url.isBlank()) return null;
        String scheme = url.toLowerCase(Locale.ROOT);
        return (scheme.startsWith("http://") || scheme.startsWith("https://")) ? url : null;
    }

    /** SVG by declared type or by the path's extension (query and fragment
     *  ignored). */
    private static boolean isVector(String url, String type) {
        if (type != null && type.toLowerCase(Locale.ROOT).contains("svg")) return true;
        String path = url.toLowerCase(Locale.ROOT);
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        return path.endsWith(".svg");
    }

    /** Largest width advertised in a {@code sizes} attribute ("16x16 32x32"),
     *  or 0 when none parses. */
    private static int largestSide(String sizes) {
        if (sizes == null || sizes.isBlank()) return 0;
        int max = 0;
        for (String token : sizes.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            int x = token.indexOf('x');
            String side = x > 0 ? token.substring(0, x) : token;
            try {
                max = Math.max(max, Integer.parseInt(side));
            } catch (NumberFormatException ignored) {
                // "any" and other non-numeric tokens don't count.
            }
        }
        return max;
    }

    private static Integer positiveInt(String value) {
        if (value == null) return null;
        try {
            int parsed = (int) Double.parseDouble(value.trim());
            return parsed > 0 ? Integer.valueOf(parsed) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String cssEscape(String s) {
        return s.replace("\"", "");
    }

    /** Trimmed value, or null when null or empty. */
    private static String text(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** First non-blank value, trimmed, or null. */
    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) return v.trim();
        }
        return null;
    }

    /** Bare-domain rendering of a URL's host, with a leading "www." dropped;
     *  null on a null or unparseable input. */
    private static String hostOf(String url) {
        if (url == null) return null;
        try {
            String host = new URI(url).getHost();
            if (host == null) return null;
            if (host.startsWith("www.")) host = host.substring(4);
            return IDN.toUnicode(host);
        } catch (Exception e) {
            return null;
        }
    }

    private static String clamp(String value, int max) {
        if (value == null) return null;
        return value.length() <= max ? value : value.substring(0, max - 1) + "\u2026";
    }

}
