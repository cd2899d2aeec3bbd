/*
 * Answers each VOD request by mapping it to a path under an attachment's output directory and
 * trying sources in turn. It tries a non-empty local file, then shared storage, then both again
 * under the source attachment of a video asset with that id, and last, on desktop profiles, a
 * proxy to the signed-in remote server. Each entry point checks its path parts and hands off to
 * serve, which owns the fallback order and the catch-all error response. Any stage that returns a
 * response ends the search, so only null means keep looking. Every outcome bumps the
 * layers_vod_http_total counter, tagged by endpoint, outcome and reason.
 */
package com.eldanix.controller;

import com.eldanix.config.ProfileChecker;
import com.eldanix.config.VodPathHelper;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.AuthDataRepository;
import com.eldanix.log.LoggingService;
import com.eldanix.model.VideoAsset;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.vod.VodSharedStorage;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.PathResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves HLS VOD playlists, segments and proxy files for an attachment, from the local
 * output dir, from shared storage or, on desktop, through the signed-in remote server.
 * Metrics: {@code layers_vod_http_total}.
 */
@RestController
@RequestMapping("/v1/vod")
@AllArgsConstructor
public class VodController {

    /**
     * HLS playlist type, used for master and variant playlists; M4S below is the fragmented-MP4
     * segment type.
     */
    private static final MediaType M3U8 = MediaType.valueOf("application/vnd.apple.mpegurl");
    private static final MediaType M4S = MediaType.valueOf("video/iso.segment");

    private final VodPathHelper vodPathHelper;
    private final LoggingService loggingService;
    private final MeterRegistry meterRegistry;
    private final VodSharedStorage vodSharedStorage;
    private final VideoAssetRepository videoAssetRepository;
    private final ProfileChecker profileChecker;
    private final ObjectProvider<AuthDataRepository> authDataRepositoryProvider;
    /**
     * One client is shared by all desktop proxy calls. A connection gives up after 8 seconds, and
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP. The per-request timeout is set
     * separately in tryProxyDesktopVod.
     */
    private final HttpClient desktopRemoteVodHttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    @GetMapping("/{attachmentId}/master.m3u8")
    public ResponseEntity<?> master(@PathVariable UUID attachmentId, HttpServletRequest request) {
        return serve("master", attachmentId, "master.m3u8", M3U8, request);
    }

    @GetMapping("/{attachmentId}/{variant}/stream.m3u8")
    public ResponseEntity<?> variant(
            @PathVariable UUID attachmentId,
            @PathVariable String variant,
            HttpServletRequest request) {
        // The variant becomes a directory name in the relative path, so names containing "..",
        // slashes or backslashes are refused before any lookup and counted as bad_path.
        if (!isSafeSegment(variant)) {
            metric("variant", "not_found", "bad_path");
            return ResponseEntity.notFound().build();
        }
        return serve("variant", attachmentId, variant + "/stream.m3u8", M3U8, request);
    }

    /**
     * Serves the MP4 proxy, the 360p proxy and its metadata from the attachment's VOD output dir.
     */
    @GetMapping(value = "/{attachmentId}/{fileName:proxy\\.mp4|proxy_360\\.mp4|proxy_360\\.meta\\.json}")
    public ResponseEntity<?> proxyFile(
            @PathVariable UUID attachmentId,
            @PathVariable String fileName,
            HttpServletRequest request) {
        // The mapping regex admits only three names, so only the .json metadata is served as JSON
        // and both proxies are served as MP4.
        MediaType ct = fileName.endsWith(".json")
                ? MediaType.APPLICATION_JSON
                : MediaType.valueOf("video/mp4");
        // The endpoint tag keeps the metrics apart: proxy.mp4 gives "proxy", proxy_360.mp4 gives
        // "proxy_low" and proxy_360.meta.json gives "proxy_low_meta".
        String endpoint = fileName.contains("proxy_360")
                ? (fileName.endsWith(".json") ? "proxy_low_meta" : "proxy_low")
                : "proxy";
        return serve(endpoint, attachmentId, fileName, ct, request);
    }

    @GetMapping("/{attachmentId}/{variant}/{fileName:.+\\.m4s}")
    public ResponseEntity<?> segment(
            @PathVariable UUID attachmentId,
            @PathVariable String variant,
            @PathVariable String fileName,
            HttpServletRequest request) {
        // Each part is checked on its own, so each must be a single name; for example variant
        // "720p" and fileName "seg_00001.m4s" give the relative path "720p/seg_00001.m4s".
        if (!isSafeSegment(variant) || !isSafeSegment(fileName)) {
            metric("segment", "not_found", "bad_path");
            return ResponseEntity.notFound().build();
        }
        String rel = variant + "/" + fileName;
        MediaType ct = contentTypeFor(fileName);
        return serve("segment", attachmentId, rel, ct, request);
    }

    private ResponseEntity<?> serve(
            String endpoint,
            UUID attachmentId,
            String relativePath,
            MediaType contentType,
            HttpServletRequest request) {
        try {
            // tryServe returns null only when neither local disk nor shared storage has the file.
            // A bad path or a storage error comes back as a finished response and stops the search
            // here, before the alias is tried.
            ResponseEntity<?> direct = tryServe(endpoint, attachmentId, relativePath, contentType);
            if (direct != null) {
                return direct;
            }
            // The id may be a video asset id; retry with its source attachment id.
            UUID sourceAttachmentId = resolveSourceAttachmentId(attachmentId);
            // The alias is tried only when the id names a video asset whose source attachment
            // differs from the id itself, so the same lookup is never repeated.
            if (sourceAttachmentId != null && !sourceAttachmentId.equals(attachmentId)) {
                ResponseEntity<?> aliased = tryServe(endpoint, sourceAttachmentId, relativePath, contentType);
                if (aliased != null) {
                    metric(endpoint, "ok", "served_video_alias");
                    return aliased;
                }
            }
            // The desktop proxy runs last, with the id as requested rather than the alias. It
            // returns null when it does not apply or when the remote server also has no file.
            ResponseEntity<?> desktopRemote = tryProxyDesktopVod(endpoint, attachmentId, relativePath, contentType, request);
            if (desktopRemote != null) {
                return desktopRemote;
            }
            metric(endpoint, "not_found", "file_missing");
            return ResponseEntity.notFound().build();
        } catch (Exception e) {
            loggingService.logException(e);
            metric(endpoint, "error", "exception");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error serving VOD", "ERR_PROCESSING_REQUEST"));
        }
    }

    private ResponseEntity<?> tryServe(
            String endpoint,
            UUID attachmentId,
            String relativePath,
            MediaType contentType) throws Exception {
        // Both paths are normalized before the prefix check, so "../other/master.m3u8" resolves
        // outside baseDir and fails startsWith.
        Path baseDir = vodPathHelper.outDir(attachmentId).toAbsolutePath().normalize();
        Path abs = baseDir.resolve(relativePath).normalize();
        if (!abs.startsWith(baseDir)) {
            metric(endpoint, "not_found", "bad_path");
            return ResponseEntity.notFound().build();
        }
        // Zero-byte files count as missing, so an empty local file falls through to shared storage
        // instead of being served.
        if (Files.exists(abs) && Files.size(abs) > 0L) {
            metric(endpoint, "ok", "served_local");
            return ResponseEntity.ok()
                    .contentType(contentType)
                    .body(new PathResource(abs));
        }

        // Shared storage reports an outcome; anything other than FOUND or ERROR counts as not
        // present and yields null.
        VodSharedStorage.OpenResult opened = vodSharedStorage.open(attachmentId, relativePath);
        if (opened.outcome() == VodSharedStorage.OpenOutcome.FOUND) {
            metric(endpoint, "ok", "served_s3");
            return ResponseEntity.ok()
                    .contentType(contentType)
                    .body(opened.resource());
        }
        if (opened.outcome() == VodSharedStorage.OpenOutcome.ERROR) {
            metric(endpoint, "error", "s3_error");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error serving VOD", "ERR_PROCESSING_REQUEST"));
        }
        return null;
    }

    private ResponseEntity<?> tryProxyDesktopVod(
            String endpoint,
            UUID attachmentId,
            String relativePath,
            MediaType contentType,
            HttpServletRequest request) {
        // Non-desktop profiles skip proxying entirely. The path check allows inner slashes for
        // variant/segment paths but refuses a leading slash, ".." and backslashes before the path
        // goes into a URL.
        if (!profileChecker.isDesktop() || attachmentId == null || !isSafeVodPath(relativePath)) {
            return null;
        }
        AuthData authData = resolveFirstAuthenticatedAuthData();
        if (authData == null) {
            return null;
        }
        String serverUrl = normalizeUrl(authData.getServerUrl());
        String token = authData.getToken();
        if (serverUrl.isBlank() || token == null || token.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(serverUrl + "/v1/vod/" + attachmentId + "/" + relativePath);
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(45))
                    .header(HttpHeaders.AUTHORIZATION, "Bearer " + token)
                    .header(HttpHeaders.ACCEPT, "*/*")
                    .GET();
            // The client's Range header is forwarded so seeking works; a 206 reply passes through
            // with its Content-Range copied below.
            String range = request.getHeader(HttpHeaders.RANGE);
            if (range != null && !range.isBlank()) {
                requestBuilder.header(HttpHeaders.RANGE, range);
            }
            HttpResponse<InputStream> remote = desktopRemoteVodHttpClient.send(
                    requestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // A remote 404 returns null, so serve records its own file_missing metric and 404.
            // Other non-2xx statuses are relayed with an empty body and a desktop_remote_<status>
            // reason.
            if (remote.statusCode() == HttpStatus.NOT_FOUND.value()) {
                closeQuietly(remote.body());
                return null;
            }
            if (remote.statusCode() < 200 || remote.statusCode() >= 300) {
                closeQuietly(remote.body());
                metric(endpoint, "error", "desktop_remote_" + remote.statusCode());
                return ResponseEntity.status(remote.statusCode()).build();
            }
            HttpHeaders headers = new HttpHeaders();
            // The remote Content-Type is used when present; otherwise the type chosen by the entry
            // point applies.
            headers.setContentType(remote.headers().firstValue(HttpHeaders.CONTENT_TYPE)
                    .map(MediaType::parseMediaType)
                    .orElse(contentType));
            copyResponseHeader(remote, headers, HttpHeaders.CONTENT_LENGTH);
            copyResponseHeader(remote, headers, HttpHeaders.CONTENT_RANGE);
            copyResponseHeader(remote, headers, HttpHeaders.ACCEPT_RANGES);
            headers.setCacheControl("private, max-age=3600");

            // Reporting -1 marks the length as unknown, so Spring's resource converter does not
            // read the one-shot remote stream to measure it. Any length the client sees comes from
            // the copied Content-Length header.
            InputStreamResource resource = new InputStreamResource(remote.body()) {
                @Override
                public long contentLength() {
                    return -1L;
                }
            };
            metric(endpoint, "ok", "desktop_remote");
            return ResponseEntity.status(remote.statusCode())
                    .headers(headers)
                    .body(resource);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before answering 502, so code further up the thread
            // can still see the interruption.
            Thread.currentThread().interrupt();
            metric(endpoint, "error", "desktop_remote_interrupted");
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body(new ApiErrorResponse(false, "Remote VOD interrupted", "ERR_REMOTE_VOD"));
        } catch (Exception e) {
            // Other failures, such as connection errors or a malformed URI, are only logged at
            // info level and return null, so the request ends as an ordinary 404.
            loggingService.logInfo("VodController: desktop remote VOD fallback unavailable. id="
                    + attachmentId + " path=" + relativePath);
            return null;
        }
    }

    private AuthData resolveFirstAuthenticatedAuthData() {
        // getIfAvailable yields null when no AuthDataRepository bean exists, which turns proxying
        // off.
        AuthDataRepository repository = authDataRepositoryProvider.getIfAvailable();
        if (repository == null) {
            return null;
        }
        // Among authenticated entries with a non-blank token, the one with the greatest id is
        // chosen; if there is none, the result is null.
        return repository.findAll().stream()
                .filter(AuthData::isAuthenticated)
                .filter(auth -> auth.getToken() != null && !auth.getToken().isBlank())
                .max(Comparator.comparing(AuthData::getId))
                .orElse(null);
    }

    /**
     * Only the header's first value is copied; an absent header is left unset.
     */
    private static void copyResponseHeader(HttpResponse<?> remote, HttpHeaders responseHeaders, String headerName) {
        remote.headers().firstValue(headerName).ifPresent(value -> responseHeaders.set(headerName, value));
    }

    private static void closeQuietly(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException ignored) {
            // Best-effort cleanup; the response is already complete or abandoned.
        }
    }

    private UUID resolveSourceAttachmentId(UUID id) {
        return videoAssetRepository.findById(id)
                .map(VideoAsset::getSourceAttachmentId)
                .orElse(null);
    }

    /**
     * Each distinct tag combination, for example ("segment", "ok", "served_s3"), is a separate
     * counter.
     */
    private void metric(String endpoint, String outcome, String reason) {
        try {
            meterRegistry.counter("layers_vod_http_total",
                    "endpoint", endpoint,
                    "outcome", outcome,
                    "reason", reason).increment();
        } catch (Exception ignored) {
            // Metrics must never impact playback.
        }
    }

    private static MediaType contentTypeFor(String fileName) {
        // Matching is case-insensitive, so "SEG.M4S" maps to the segment type; null or unknown
        // extensions fall back to octet-stream.
        String f = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (f.endsWith(".m3u8")) {
            return M3U8;
        }
        if (f.endsWith(".m4s")) {
            return M4S;
        }
        if (f.endsWith(".mp4")) {
            return MediaType.valueOf("video/mp4");
        }
        if (f.endsWith(".json")) {
            return MediaType.APPLICATION_JSON;
        }
        return MediaType.APPLICATION_OCTET_STREAM;
    }

    /**
     * Checks run on the trimmed value, but callers keep using the original string. The check
     * rejects null, blank and anything containing "..", "/" or "\", so "..x" is refused as well as
     * "..".
     */
    private static boolean isSafeSegment(String s) {
        if (s == null) {
            return false;
        }
        String x = s.trim();
        if (x.isEmpty()) {
            return false;
        }
        if (x.contains("..")) {
            return false;
        }
        if (x.contains("/")) {
            return false;
        }
        if (x.contains("\\")) {
            return false;
        }
        return true;
    }

    /**
     * Unlike isSafeSegment, this allows inner slashes: "720p/seg_1.m4s" passes while "/etc" and
     * "a/../b" do not.
     */
    private static boolean isSafeVodPath(String relativePath) {
        if (relativePath == null) {
            return false;
        }
        String path = relativePath.trim();
        if (path.isEmpty()) {
            return false;
        }
        if (path.startsWith("/")) {
            return false;
        }
        if (path.contains("..")) {
            return false;
        }
        if (path.contains("\\")) {
            return false;
        }
        return true;
    }

    private static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
