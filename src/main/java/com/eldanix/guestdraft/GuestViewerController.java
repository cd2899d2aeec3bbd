/*
 * Runs the public viewer: a file arrives by URL import or raw upload, is screened by
 * GuestViewerPolicy, and is stored by GuestDraftService as an expiring draft; the reply holds an
 * open link with the access token in its URL fragment. The HTML shell routes only check the id's
 * shape, while the content and file routes need the token header and are rate-limited per draft.
 * Imports are limited per client address and overall by an hourly WindowCounter, and remote
 * fetches also by a semaphore of eight. Every route answers 404 when the feature is disabled, and
 * every response is no-store.
 */
package com.eldanix.guestdraft;

import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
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
 * Public viewer/import flow. Imported or uploaded files are kept only as
 * expiring guest drafts.
 */
@RestController
@Profile("server")
@RequestMapping("/v1/public/viewer")
public class GuestViewerController {
    /**
     * The raw draft token is sent in this header on the content and file routes.
     */
    static final String TOKEN_HEADER = "X-Guest-Draft-Token";
    static final int IMPORTS_PER_ADDRESS_PER_HOUR = 10;
    static final int IMPORTS_PER_HOUR = 1_000;
    static final int READS_PER_DRAFT_PER_HOUR = 120;
    static final int READS_PER_HOUR = 20_000;

    public record ImportRequest(String url, String from) {}

    private final GuestDraftService drafts;
    private final GuestViewerRemoteFile remote;
    private final GuestViewerPolicy policy;
    private final boolean enabled;
    private final long maxBytes;
    private final String publicBaseUrl;
    private final String a4Url;
    private final String f1Url;
    private final String p2Url;
    /**
     * Keyed by rateLimitAddress output and charged by both URL import and upload, so the two share
     * one hourly allowance per address.
     */
    private final WindowCounter imports = new WindowCounter(
            IMPORTS_PER_ADDRESS_PER_HOUR, IMPORTS_PER_HOUR, Duration.ofHours(1));
    /**
     * Keyed by GuestDraftService.draftKey(id) and charged by both the content and file routes, so
     * a client calling both uses two of a draft's reads.
     */
    private final WindowCounter reads = new WindowCounter(
            READS_PER_DRAFT_PER_HOUR, READS_PER_HOUR, Duration.ofHours(1));
    /**
     * Only importUrl takes a permit. tryAcquire never waits, so a ninth concurrent remote fetch
     * gets 429 at once.
     */
    private final Semaphore concurrentImports = new Semaphore(8);

    public GuestViewerController(
            GuestDraftService drafts,
            GuestViewerRemoteFile remote,
            GuestViewerPolicy policy,
            @Value("${layers.guest-viewer.enabled:${server.saas:false}}") boolean enabled,
            @Value(
                    "${layers.guest-templates.public-base-url:"
                            + "${layers.external-room.public-base-url:"
                            + "${layers.public-url:http://localhost:3000}}}")
                    String publicBaseUrl,
            @Value("${layers.guest-templates.a4-url:${layers.external-room.a4-url:}}") String a4Url,
            @Value("${layers.guest-templates.f1-url:${layers.external-room.f1-url:}}") String f1Url,
            @Value("${layers.guest-templates.p2-url:${layers.external-room.p2-url:}}") String p2Url,
            @Value("${layers.guest-viewer.max-bytes:10485760}") long maxBytes) {
        this.drafts = drafts;
        this.remote = remote;
        this.policy = policy;
        this.enabled = enabled;
        // Trailing slashes are removed so that appending "/v1/..." yields a single slash. A null
        // or unset value becomes "".
        this.publicBaseUrl = trimSlash(publicBaseUrl);
        this.a4Url = trimSlash(a4Url);
        this.f1Url = trimSlash(f1Url);
        this.p2Url = trimSlash(p2Url);
        // Floored at 1 so that a zero or negative setting still gives a positive read bound in
        // upload.
        this.maxBytes = Math.max(1, maxBytes);
    }

    @GetMapping(value = "/open", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> open() {
        if (!enabled) return html(HttpStatus.NOT_FOUND, "Not found");
        return html(HttpStatus.OK, GuestViewerPage.openShell());
    }

    @PostMapping(path = "/import", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> importUrl(
            @RequestBody(required = false) ImportRequest body, HttpServletRequest request) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        // The body is optional, so both a missing body and a body without url give 400.
        if (body == null || body.url() == null) {
            return error(HttpStatus.BAD_REQUEST, "ERR_VIEWER_URL");
        }
        String address = rateLimitAddress(ClientIpResolver.resolve(request));
        // The hourly slot is charged before the concurrency check, so a request refused for
        // concurrency has still used one of its address's imports.
        if (!imports.allow(address)) return limited();
        if (!concurrentImports.tryAcquire()) return limited();
        // The try starts only after tryAcquire succeeds, so finally releases only a permit that
        // was actually taken.
        try {
            GuestViewerRemoteFile.Download file = remote.fetch(body.url());
            return create(file.fileName(), file.mime(), file.bytes(), body.from());
        } catch (GuestViewerRemoteFile.Rejected rejected) {
            // A fetch rejection passes its own HTTP status and code straight through.
            return error(HttpStatus.valueOf(rejected.status), rejected.code);
        } finally {
            concurrentImports.release();
        }
    }

    @PostMapping(path = "/upload", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<Object> upload(
            @RequestParam("name") String fileName,
            @RequestParam(value = "from", required = false) String from,
            @RequestHeader(value = "X-File-Mime", required = false) String mime,
            HttpServletRequest request) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        if (!imports.allow(rateLimitAddress(ClientIpResolver.resolve(request)))) return limited();
        // A declared length over the limit is refused before reading. An unknown length (-1)
        // passes, so the bounded read below still applies.
        if (request.getContentLengthLong() > maxBytes) {
            return error(HttpStatus.PAYLOAD_TOO_LARGE, "ERR_VIEWER_TOO_LARGE");
        }
        try (InputStream input = request.getInputStream()) {
            // Reads at most maxBytes + 1 bytes, for example 10485761 with the default, so an
            // oversized body comes through one byte too long instead of being cut to exactly
            // maxBytes. The Integer.MAX_VALUE - 8 cap keeps the int cast in range for very large
            // settings.
            byte[] bytes = input.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, maxBytes + 1));
            return create(fileName, mime, bytes, from);
        } catch (IOException badBody) {
            return error(HttpStatus.BAD_REQUEST, "ERR_VIEWER_BODY");
        }
    }

    @GetMapping(value = "/{id}", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> viewer(@PathVariable String id) {
        // The route is an invitation, not proof of access: only the id format is
        // checked here, access is proved by the token on the content request.
        if (!enabled || !id.matches("[0-9a-f]{32}")) return html(HttpStatus.NOT_FOUND, "Not found");
        return html(HttpStatus.OK, GuestViewerPage.viewerShell());
    }

    @GetMapping(value = "/{id}/content", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> content(
            @PathVariable String id,
            @RequestHeader(value = TOKEN_HEADER, required = false) String token) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        // The read limit is charged before the token is checked, so failed token attempts also use
        // up the draft's hourly reads.
        if (!reads.allow(GuestDraftService.draftKey(id))) return limited();
        // An IllegalArgumentException anywhere in this block maps to 422 ERR_VIEWER_READ, while
        // draft rejections keep their own status.
        try {
            var draft = drafts.open(id, token);
            // A draft with any other slug is answered as not found, even when its token is valid.
            if (!"chrome-viewer".equals(draft.slug())) {
                return error(HttpStatus.NOT_FOUND, "ERR_VIEWER_NOT_FOUND");
            }
            String action = editorAction(draft);
            var out = new LinkedHashMap<String, Object>();
            out.put("draftId", draft.id());
            out.put("fileName", draft.fileName());
            out.put("kind", draft.ext());
            out.put("from", draft.fromTag() == null ? "chrome-viewer" : draft.fromTag());
            out.put("expiresAt", draft.expiresAt().toString());
            out.put("html", GuestViewerPage.fragment(draft));
            // The key is omitted, not set to empty, when no editor is configured for this
            // extension.
            if (!action.isBlank()) out.put("editorAction", action);
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .body(out);
        } catch (GuestDraftService.Rejected rejected) {
            return error(HttpStatus.valueOf(rejected.status), viewerCode(rejected.code));
        } catch (IllegalArgumentException unreadable) {
            return error(HttpStatus.UNPROCESSABLE_ENTITY, "ERR_VIEWER_READ");
        }
    }

    /** Original draft bytes, served inline after the normal token proof. */
    @GetMapping("/{id}/file")
    public ResponseEntity<Object> file(
            @PathVariable String id,
            @RequestHeader(value = TOKEN_HEADER, required = false) String token) {
        if (!enabled) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
        if (!reads.allow(GuestDraftService.draftKey(id))) return limited();
        try {
            var draft = drafts.open(id, token);
            if (!"chrome-viewer".equals(draft.slug())) {
                return error(HttpStatus.NOT_FOUND, "ERR_VIEWER_NOT_FOUND");
            }
            // The content type comes from the stored extension, never from the uploader's mime
            // header. The file name is encoded as UTF-8 in an inline Content-Disposition.
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .contentType(MediaType.parseMediaType(mediaType(draft.ext())))
                    .header(
                            "Content-Disposition",
                            ContentDisposition.inline()
                                    .filename(draft.fileName(), StandardCharsets.UTF_8)
                                    .build()
                                    .toString())
                    .body(draft.content());
        } catch (GuestDraftService.Rejected rejected) {
            return error(HttpStatus.valueOf(rejected.status), viewerCode(rejected.code));
        }
    }

    private ResponseEntity<Object> create(String fileName, String mime, byte[] bytes, String from) {
        try {
            // The client-supplied mime is used only for this check. The stored name and extension
            // are the ones the policy admitted, and the bytes are stored unchanged.
            GuestViewerPolicy.Admitted admitted = policy.verify(fileName, mime, bytes);
            var created = drafts.createViewerUploaded(
                    admitted.fileName(), admitted.extension(), bytes, cleanFrom(from));
            // The token sits after "#", so browsers do not send it when the link is opened and the
            // viewer route never receives it. The content and file routes expect it in
            // TOKEN_HEADER instead.
            String openUrl = publicBaseUrl
                    + "/v1/public/viewer/" + created.id()
                    + "#access_token="
                    + URLEncoder.encode(created.token(), StandardCharsets.UTF_8);
            return ResponseEntity.status(HttpStatus.CREATED)
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of(
                            "draftId", created.id(),
                            "fileName", created.fileName(),
                            "kind", created.ext(),
                            "expiresAt", created.expiresAt().toString(),
                            "openUrl", openUrl));
        } catch (GuestViewerPolicy.Rejected rejected) {
            return error(HttpStatus.valueOf(rejected.status), rejected.code);
        } catch (GuestDraftService.Rejected rejected) {
            return error(HttpStatus.valueOf(rejected.status), viewerCode(rejected.code));
        }
    }

    private String editorAction(GuestDraftService.Draft draft) {
        // Each office extension maps to its own configured editor base and path. A blank editor
        // URL or any other extension gives "", which the content route leaves out.
        String base = switch (draft.ext()) {
            case "docx" -> a4Url.isBlank() ? "" : a4Url + "/wopi/edit";
            case "xlsx" -> f1Url.isBlank() ? "" : f1Url + "/wopi/edit";
            case "pptx" -> p2Url.isBlank() ? "" : p2Url + "/hosting/wopi/edit";
            default -> "";
        };
        if (base.isBlank()) return "";
        // WOPISrc points back at this server's guest-draft WOPI file endpoint and is URL-encoded
        // as a query value. For a docx with a4Url "E", the result is
        // "E/wopi/edit?WOPISrc=<encoded>&ui-lang=en".
        String wopi = publicBaseUrl + "/v1/public/guest-drafts/wopi/files/" + draft.id();
        return base + "?WOPISrc="
                + URLEncoder.encode(wopi, StandardCharsets.UTF_8)
                + "&ui-lang=en";
    }

    private ResponseEntity<String> html(HttpStatus status, String body) {
        // The CSP allows inline script and style, fetches to this origin only, and framing and
        // form posts only to the configured editor origins. With none configured, frame-src is
        // left with no sources.
        return ResponseEntity.status(status)
                .contentType(MediaType.TEXT_HTML)
                .cacheControl(CacheControl.noStore())
                .header("X-Robots-Tag", "noindex, nofollow")
                .header("X-Frame-Options", "DENY")
                .header("Referrer-Policy", "no-referrer")
                .header("X-Content-Type-Options", "nosniff")
                .header("Content-Security-Policy",
                        "default-src 'none'; style-src 'unsafe-inline'; "
                                + "script-src 'unsafe-inline'; connect-src 'self'; "
                                + "form-action 'self' " + origins() + "; "
                                + "frame-src " + origins() + "; base-uri 'none'; object-src 'none'")
                .body(body);
    }

    private String origins() {
        // Editor URLs are reduced to distinct origins and space-joined. Any URL without a scheme
        // or host, or one that fails to parse, is dropped.
        return Stream.of(a4Url, f1Url, p2Url)
                .filter(value -> value != null && !value.isBlank())
                .map(GuestViewerController::origin)
                .filter(value -> !value.isBlank())
                .distinct()
                .collect(Collectors.joining(" "));
    }

    private static String origin(String value) {
        try {
            URI uri = URI.create(value);
            if (uri.getScheme() == null || uri.getHost() == null) return "";
            return uri.getScheme() + "://" + uri.getHost()
                    + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        } catch (IllegalArgumentException invalid) {
            return "";
        }
    }

    private static String cleanFrom(String from) {
        // Trimmed and lower-cased before the lookup, so " Gmail " becomes "gmail". A missing or
        // unknown tag falls back to "chrome-viewer".
        String value = from == null ? "" : from.trim().toLowerCase(Locale.ROOT);
        return Set.of(
                        "chrome-viewer",
                        "open-docx-online",
                        "xlsx-viewer",
                        "pptx-viewer",
                        "outlook",
                        "gmail")
                .contains(value) ? value : "chrome-viewer";
    }

    private static String mediaType(String ext) {
        // Any extension outside these four is served as a generic binary stream.
        return switch (ext) {
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "pdf" -> "application/pdf";
            default -> "application/octet-stream";
        };
    }

    /** Keeps an IPv4 address exact; collapses an IPv6 address to its /64
     *  prefix so that one rate-limit bucket covers the whole prefix. */
    static String rateLimitAddress(String raw) {
        // Blank or missing addresses all share the single "unknown" bucket.
        if (raw == null || raw.isBlank()) return "unknown";
        try {
            byte[] address = InetAddress.getByName(raw).getAddress();
            // A 4-byte IPv4 address keeps the caller's string exactly as it was given.
            if (address.length != 16) return raw;
            // Zeroing bytes 8–15 keeps the /64 prefix. For example, 2001:db8::1:2:3:4 becomes
            // "2001:db8:0:0:0:0:0:0/64".
            Arrays.fill(address, 8, 16, (byte) 0);
            return InetAddress.getByAddress(address).getHostAddress() + "/64";
        } catch (UnknownHostException invalid) {
            // An unparsable value becomes its own bucket, keyed by the raw string.
            return raw;
        }
    }

    /** Viewer-specific codes are kept; any other draft error becomes the
     *  neutral ERR_VIEWER_DRAFT. */
    private static String viewerCode(String code) {
        return code != null && code.startsWith("ERR_VIEWER_")
                ? code
                : "ERR_VIEWER_DRAFT";
    }

    private static String trimSlash(String value) {
        // Strips whitespace first, then every trailing slash, so "x//" becomes "x".
        return value == null ? "" : value.strip().replaceAll("/+$", "");
    }

    private static ResponseEntity<Object> limited() {
        // Retry-After is one hour, matching the WindowCounter window.
        return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                .cacheControl(CacheControl.noStore())
                .header("Retry-After", "3600")
                .body(Map.of("error", "ERR_VIEWER_LIMIT", "code", "ERR_VIEWER_LIMIT"));
    }

    private static ResponseEntity<Object> error(HttpStatus status, String code) {
        // The code is repeated under both "error" and "code" keys, as in limited().
        return ResponseEntity.status(status)
                .cacheControl(CacheControl.noStore())
                .body(Map.of("error", code, "code", code));
    }
}
