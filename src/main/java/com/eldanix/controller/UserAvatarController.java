/*
 * Serves a user's avatar image to an authenticated caller. The stored profile picture value is
 * checked in order: a profile-media content URL is rendered after ownership, public and visibility
 * checks; an external http(s) URL becomes a 302 redirect; an attachment id or attachment URL is
 * loaded through the attachment service and re-encoded as a JPEG no larger than the clamped size.
 * If that local lookup yields neither a success nor a redirect, a desktop profile may fetch the
 * avatar from the remote server in the caller's auth data and pass its bytes through, else the
 * local error stands. The v parameter only picks caching headers: present gives a day-long private
 * immutable cache, absent gives no-store.
 */
package com.eldanix.controller;

import com.eldanix.config.ProfileChecker;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.AuthDataRepository;
import com.eldanix.desktop.sync.DesktopConnectivityMonitor;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.profile.ProfileMediaService;
import com.eldanix.profile.ProfileRelationResolver;
import com.eldanix.profile.UserProfileMedia;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.StreamedContent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/v1/users")
@RequiredArgsConstructor
public class UserAvatarController {

    private static final int DEFAULT_SIZE = 128;
    /**
     * Lower and upper bounds used by clampSize, so a requested size of 10 becomes 32 and 1000
     * becomes 512.
     */
    private static final int MIN_SIZE = 32;
    private static final int MAX_SIZE = 512;
    /**
     * The id group only checks for 36 hex digits or dashes, so UUID.fromString does the real
     * validation; any trailing path after the id is allowed.
     */
    private static final Pattern ATTACHMENT_URL_PATTERN = Pattern.compile("(?:^|/)v1/attachments/([0-9a-fA-F-]{36})(?:/.*)?$");
    /**
     * Matches only paths ending in /content, with an optional query string after it.
     */
    private static final Pattern PROFILE_MEDIA_URL_PATTERN = Pattern.compile("(?:^|/)v1/profile/media/([0-9a-fA-F-]{36})/content(?:\\?.*)?$");
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the largest remote avatar body that will be proxied.
     */
    private static final int MAX_REMOTE_AVATAR_BYTES = 5 * 1024 * 1024;

    private final UserRepository userRepository;
    private final AttachmentService attachmentService;
    private final ProfileChecker profileChecker;
    /**
     * These beans may be absent; each lookup treats a missing bean as a reason to skip that
     * feature rather than fail.
     */
    private final ObjectProvider<AuthDataRepository> authDataRepositoryProvider;
    private final ObjectProvider<DesktopConnectivityMonitor> desktopConnectivityMonitorProvider;
    private final LoggingService loggingService;
    private final ObjectProvider<ProfileMediaService> profileMediaServiceProvider;
    private final ObjectProvider<ProfileRelationResolver> profileRelationsProvider;
    /**
     * One shared client with a 3-second connect timeout; redirects are not followed, so a remote
     * 3xx fails the 200 check and the proxy gives up.
     */
    private final HttpClient desktopRemoteAvatarHttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    @GetMapping("/{userId}/avatar")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> getUserAvatar(@PathVariable UUID userId,
                                           @RequestParam(defaultValue = "128") int size,
                                           @RequestParam(required = false) Long v,
                                           @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }

        Optional<User> userOpt = userRepository.findById(userId);
        // Deleted or access-disabled users get the same 404 as users that do not exist.
        if (userOpt.isEmpty() || userOpt.get().isDeletedOrAccessDisabled()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
        }

        User user = userOpt.get();
        ResponseEntity<?> local = resolveLocalAvatar(user, size, v, currentUser.getId());
        // Only a 2xx or 3xx local result is final; any error from the local lookup (404, 400, 409,
        // 415) lets the remote proxy try.
        if (local.getStatusCode().is2xxSuccessful() || local.getStatusCode().is3xxRedirection()) {
            return local;
        }

        ResponseEntity<?> proxied = tryProxyDesktopAvatarFromRemote(currentUser.getId(), userId, size, v);
        // A null from the proxy means it could not serve the image, so the caller gets the
        // original local error.
        return proxied != null ? proxied : local;
    }

    private ResponseEntity<?> resolveLocalAvatar(User user, int size, Long v, UUID viewerId) {
        String avatar = user.getProfilePictureUrl();
        if (avatar == null || avatar.isBlank()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Avatar not found", "ERR_AVATAR_NOT_FOUND"));
        }

        // Profile-media URLs take precedence and never reach the attachment or external-URL
        // handling below.
        Optional<UUID> profileMediaId = parseProfileMediaId(avatar);
        if (profileMediaId.isPresent()) {
            return resolveProfileMediaAvatar(user, profileMediaId.get(), size, v, viewerId);
        }

        Optional<UUID> attachmentId = parseAttachmentId(avatar);
        if (attachmentId.isEmpty() && isExternalUrl(avatar)) {
            try {
                // URI.create throws IllegalArgumentException on a malformed value, which is turned
                // into the 400 below.
                return ResponseEntity.status(HttpStatus.FOUND)
                        .location(URI.create(avatar.trim()))
                        .cacheControl(CacheControl.noCache())
                        .build();
            } catch (IllegalArgumentException e) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ApiErrorResponse(false, "Unsupported avatar URL", "ERR_AVATAR_URL"));
            }
        }
        // Anything left, such as a relative path that matches neither pattern, is rejected as
        // unsupported.
        if (attachmentId.isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ApiErrorResponse(false, "Unsupported avatar URL", "ERR_AVATAR_URL"));
        }

        try {
            Optional<Attachment> attachmentOpt = attachmentService.findAttachmentById(attachmentId.get());
            if (attachmentOpt.isEmpty() || attachmentOpt.get().isDeleted()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Avatar not found", "ERR_AVATAR_NOT_FOUND"));
            }
            Attachment attachment = attachmentOpt.get();
            // A null content type becomes empty and so fails the image/ check with 415.
            String contentType = Optional.ofNullable(attachment.getContentType()).orElse("");
            if (!contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE).body(new ApiErrorResponse(false, "Avatar is not an image", "ERR_UNSUPPORTED_MEDIA"));
            }

            Optional<StreamedContent> contentOpt = attachmentService.openAttachmentContentStream(attachment, false);
            // Missing content is raised as IllegalStateException, which the catch below maps to
            // 409 with a message naming the id.
            StreamedContent content = contentOpt.orElseThrow(() -> new IllegalStateException("Avatar content not available for id=" + attachmentId.get()));
            byte[] bytes;
            try (InputStream input = content.stream()) {
                // The output is always JPEG whatever the stored image type, and the stream is
                // closed even when decoding fails.
                bytes = renderAvatarJpeg(input, clampSize(size));
            }
            return ResponseEntity.ok()
                    .contentType(MediaType.IMAGE_JPEG)
                    .header(HttpHeaders.CACHE_CONTROL, v == null ? "no-store" : "private, max-age=86400, immutable")
                    .contentLength(bytes.length)
                    .body(bytes);
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(new ApiErrorResponse(false, e.getMessage(), "ERR_AVATAR_STATE"));
        } catch (IOException | IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE).body(new ApiErrorResponse(false, "Unsupported avatar content", "ERR_UNSUPPORTED_MEDIA"));
        }
    }

    /**
     * Returns null for every case it cannot handle, so getUserAvatar can fall back to the local
     * response.
     */
    private ResponseEntity<?> tryProxyDesktopAvatarFromRemote(UUID currentUserId, UUID targetUserId, int size, Long v) {
        if (!profileChecker.isDesktop() || currentUserId == null) {
            return null;
        }

        AuthDataRepository authRepo = authDataRepositoryProvider.getIfAvailable();
        if (authRepo == null) {
            return null;
        }
        // Takes the first authenticated record for the viewer that has a non-blank token and
        // server URL; records lacking any of these are skipped.
        AuthData authData = authRepo.findByUserId(currentUserId.toString()).stream()
                .filter(Objects::nonNull)
                .filter(a -> a.isAuthenticated() && a.getToken() != null && !a.getToken().isBlank())
                .filter(a -> a.getServerUrl() != null && !a.getServerUrl().isBlank())
                .findFirst()
                .orElse(null);
        if (authData == null) {
            return null;
        }

        // Skips the network call when the connectivity monitor reports the server as down.
        if (isServerUnreachable(authData.getServerUrl())) {
            return null;
        }

        try {
            // The target user's avatar path is appended to the stored server URL, with the size
            // clamped to 32..512 before sending.
            UriComponentsBuilder uriBuilder = UriComponentsBuilder
                    .fromUriString(authData.getServerUrl())
                    .pathSegment("v1", "users", targetUserId.toString(), "avatar")
                    .queryParam("size", clampSize(size));
            if (v != null) {
                uriBuilder.queryParam("v", v);
            }
            // A 20-second overall timeout applies, and the viewer's stored token authenticates the
            // call.
            HttpRequest remoteRequest = HttpRequest.newBuilder(uriBuilder.build().toUri())
                    .timeout(Duration.ofSeconds(20))
                    .header(HttpHeaders.AUTHORIZATION, "Bearer " + authData.getToken())
                    .header(HttpHeaders.ACCEPT, "*/*")
                    .GET()
                    .build();
            HttpResponse<InputStream> remote = desktopRemoteAvatarHttpClient.send(remoteRequest, HttpResponse.BodyHandlers.ofInputStream());
            // Try-with-resources closes the body on every return path, including the early
            // rejections.
            try (InputStream body = remote.body()) {
                if (remote.statusCode() != HttpStatus.OK.value()) {
                    return null;
                }

                String contentType = remote.headers().firstValue(HttpHeaders.CONTENT_TYPE).orElse("").toLowerCase(Locale.ROOT);
                if (!contentType.startsWith("image/")) {
                    return null;
                }

                // A declared length over the cap is rejected before reading; a missing header
                // gives -1 and defers to the read check.
                long declared = remote.headers().firstValueAsLong(HttpHeaders.CONTENT_LENGTH).orElse(-1L);
                if (declared > MAX_REMOTE_AVATAR_BYTES) {
                    return null;
                }

                // Reading one byte past the cap detects an oversize body even without
                // Content-Length: 5,242,880 bytes pass, 5,242,881 are rejected.
                byte[] bytes = body.readNBytes(MAX_REMOTE_AVATAR_BYTES + 1);
                if (bytes.length > MAX_REMOTE_AVATAR_BYTES) {
                    return null;
                }

                // The remote content type is passed through unchanged; if it cannot be parsed, the
                // exception is caught below and null is returned.
                return ResponseEntity.ok()
                        .contentType(MediaType.parseMediaType(contentType))
                        .header(HttpHeaders.CACHE_CONTROL, v == null ? "no-store" : "private, max-age=86400, immutable")
                        .contentLength(bytes.length)
                        .body(bytes);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            loggingService.logInfo("Desktop avatar proxy interrupted for user " + targetUserId);
            return null;
        } catch (Exception e) {
            loggingService.logInfo("Desktop avatar proxy failed for user " + targetUserId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * True only when the monitor reports the local network down or the server explicitly
     * unreachable; a missing monitor, a null answer or an exception all return false and let the
     * request proceed.
     */
    private boolean isServerUnreachable(String serverUrl) {
        try {
            DesktopConnectivityMonitor monitor = desktopConnectivityMonitorProvider.getIfAvailable();
            if (monitor == null) {
                return false;
            }

            if (!monitor.isLocalNetworkUp()) {
                return true;
            }

            Boolean reachable = monitor.isServerReachable(serverUrl);
            return Boolean.FALSE.equals(reachable);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts either a bare UUID or a string containing an attachment URL, for example
     * "/api/v1/attachments/<uuid>/content"; null or blank gives empty.
     */
    private static Optional<UUID> parseAttachmentId(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(UUID.fromString(trimmed));
        } catch (IllegalArgumentException ignored) {
            // find() with the (?:^|/) anchor lets the attachment path start after any slash, not
            // only at the start of the string.
            Matcher matcher = ATTACHMENT_URL_PATTERN.matcher(trimmed);
            if (!matcher.find()) {
                return Optional.empty();
            }
            try {
                // A value like 36 dashes matches the pattern but fails here and gives empty.
                return Optional.of(UUID.fromString(matcher.group(1)));
            } catch (IllegalArgumentException ignoredAgain) {
                return Optional.empty();
            }
        }
    }

    private Optional<UUID> parseProfileMediaId(String value) {
        if (value == null) {
            return Optional.empty();
        }
        Matcher matcher = PROFILE_MEDIA_URL_PATTERN.matcher(value.trim());
        if (!matcher.find()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(matcher.group(1)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Serves a profile-media avatar only when the item belongs to the avatar's owner, is public
     * and, for other viewers, is visible under the relation resolver's rules.
     */
    private ResponseEntity<?> resolveProfileMediaAvatar(User owner, UUID mediaId, int size, Long v, UUID viewerId) {
        ProfileMediaService mediaService = profileMediaServiceProvider.getIfAvailable();
        ProfileRelationResolver relations = profileRelationsProvider.getIfAvailable();
        // Missing media or relation beans are reported as a missing avatar.
        if (mediaService == null || relations == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Avatar not found", "ERR_AVATAR_NOT_FOUND"));
        }
        try {
            UserProfileMedia item = mediaService.requireById(mediaId);
            // A null viewer never counts as the owner.
            boolean own = viewerId != null && viewerId.equals(owner.getId());
            // Every failed check gives the same 404 as a missing item.
            if (!item.getUserId().equals(owner.getId()) || !item.isPublic() || (!own && !relations.mediaVisible(relations.visibility(viewerId, owner)))) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Avatar not found", "ERR_AVATAR_NOT_FOUND"));
            }
            // The "preview" variant is rendered, not the full media content.
            ProfileMediaService.Content content = mediaService.content(item, "preview");
            byte[] bytes;
            try (InputStream input = new ByteArrayInputStream(content.bytes())) {
                bytes = renderAvatarJpeg(input, clampSize(size));
            }
            return ResponseEntity.ok()
                    .contentType(MediaType.IMAGE_JPEG)
                    .header(HttpHeaders.CACHE_CONTROL, v == null ? "no-store" : "private, max-age=86400, immutable")
                    .contentLength(bytes.length)
                    .body(bytes);
        } catch (IOException | RuntimeException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Avatar not found", "ERR_AVATAR_NOT_FOUND"));
        }
    }

    private static boolean isExternalUrl(String value) {
        String lower = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    private static int clampSize(int size) {
        return Math.min(MAX_SIZE, Math.max(MIN_SIZE, size));
    }

    /**
     * Scales down so the longer side is at most maxSide and never enlarges: 1000x500 with 128
     * gives scale 0.128 and 128x64, while 100x50 stays 100x50.
     */
    private static byte[] renderAvatarJpeg(InputStream input, int maxSide) throws IOException {
        BufferedImage source = ImageIO.read(input);
        // ImageIO.read returns null for formats it cannot decode; that and zero dimensions become
        // IllegalArgumentException.
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            throw new IllegalArgumentException("Unsupported image content");
        }

        double scale = Math.min(1.0, (double) maxSide / Math.max(source.getWidth(), source.getHeight()));
        // The Math.max(1, ...) floor keeps thin images drawable: 2000x3 at 128 scales the height
        // to 0.192, which rounds to 0 and is raised to 1.
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        // TYPE_INT_RGB has no alpha, matching the JPEG output.
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = target.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // JPEG has no alpha channel, so transparent areas are filled white
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            // Disposing in finally releases the graphics context even if drawing throws.
            graphics.dispose();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ImageIO.write returns false when no JPEG writer is registered, which is turned into an
        // IOException.
        if (!ImageIO.write(target, "jpg", output)) {
            throw new IOException("JPEG writer is not available");
        }
        return output.toByteArray();
    }
}
