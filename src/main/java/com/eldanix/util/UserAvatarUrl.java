package com.eldanix.util;

import com.eldanix.model.User;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emits the one avatar resolver route for a user. The {@code v} token is the user's version,
 * giving HTTP clients a natural cache key.
 */
public final class UserAvatarUrl {

    private static final int DEFAULT_SIZE = 128;
    private static final Pattern ATTACHMENT_URL = Pattern.compile(
            "(?:^|/)v1/attachments/([0-9a-fA-F-]{36})(?:/.*)?$");
    private static final Pattern OWN_AVATAR_ROUTE = Pattern.compile(
            "(?:^|/)v1/users/[0-9a-fA-F-]{36}/avatar(?:\\?.*)?$");
    /**
     * Volatile so that request threads see a value set by setDesktopRuntime. It is false until
     * that method is called.
     */
    private static volatile boolean desktopRuntime;

    private UserAvatarUrl() {}

    public static String of(User u) {
        return of(u, DEFAULT_SIZE);
    }

    /**
     * Builds a size-variant URL ({@code size} is clamped to 32..512), or {@code null} when the
     * user has no resolvable avatar — callers keep their initials fallback.
     */
    public static String of(User u, int size) {
        if (u == null || !isResolvablePicture(u.getProfilePictureUrl())) return null;
        // A null version becomes 0, so the URL always carries a v parameter.
        long v = u.getVersion() == null ? 0L : u.getVersion();
        // Examples: 1000 becomes 512, and 0 or a negative size becomes 32.
        int s = Math.max(32, Math.min(512, size));
        return "/v1/users/" + u.getId() + "/avatar?size=" + s + "&v=" + v;
    }

    /**
     * Whether the stored profile-picture value can resolve in the current runtime.
     * Blank means no avatar. A stored own-avatar route is accepted only in desktop mode.
     */
    public static boolean isResolvablePicture(String profilePictureUrl) {
        return profilePictureUrl != null
                && !profilePictureUrl.isBlank()
                && (isDesktopRuntime() || !isOwnAvatarRoute(profilePictureUrl));
    }

    /**
     * Declares whether the server runs in desktop mode.
     */
    public static void setDesktopRuntime(boolean enabled) {
        desktopRuntime = enabled;
    }

    private static boolean isDesktopRuntime() {
        return desktopRuntime;
    }

    /**
     * Extracts the stored-avatar attachment id from either a bare UUID or an attachment resolver
     * URL. A malformed resolver UUID is treated as absent.
     */
    public static Optional<UUID> attachmentId(String profilePictureUrl) {
        // A bare UUID is tried first. The resolver pattern is used only when that parse fails.
        String value = profilePictureUrl == null ? "" : profilePictureUrl.trim();
        if (value.isBlank()) return Optional.empty();
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            Matcher m = ATTACHMENT_URL.matcher(value);
            if (!m.find()) return Optional.empty();
            // The {36} class also accepts strings such as 36 dashes, so the captured id can still
            // fail to parse.
            try {
                return Optional.of(UUID.fromString(m.group(1)));
            } catch (IllegalArgumentException malformed) {
                return Optional.empty();
            }
        }
    }

    /**
     * True for any own-user avatar resolver URL, regardless of scheme and host, e.g.:
     * <ul>
     *   <li>{@code http://127.0.0.1:PORT/v1/users/<uuid>/avatar?size=..&v=..}</li>
     *   <li>{@code http://localhost:PORT/v1/users/<uuid>/avatar}</li>
     *   <li>{@code https://example.com/v1/users/<uuid>/avatar}</li>
     *   <li>server-relative {@code /v1/users/<uuid>/avatar}</li>
     * </ul>
     * A fragment is ignored.
     */
    public static boolean isOwnAvatarRoute(String url) {
        if (url == null || url.isBlank()) return false;
        // Limit 2 keeps only the text before the first '#'. The pattern allows a query after
        // /avatar, but not any further path segment.
        String noFragment = url.trim().split("#", 2)[0];
        return OWN_AVATAR_ROUTE.matcher(noFragment).find();
    }

    /**
     * Normalizes an incoming profile picture for storage: an own-avatar resolver URL is replaced
     * by the value already on file, anything else is stored as given.
     */
    public static String storable(String incoming, String existingOnFile) {
        // A resolver URL is never stored as the picture. existingOnFile is returned as it is,
        // including null.
        return isOwnAvatarRoute(incoming) ? existingOnFile : incoming;
    }
}
