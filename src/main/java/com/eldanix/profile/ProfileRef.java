package com.eldanix.profile;

import java.util.Locale;
import java.util.UUID;

/**
 * Stable reference to a profile: a user id ({@code <uuid>} or {@code <uuid>@host}) or a username
 * ({@code @name} or {@code @name@host}). A missing host, or one that is this node, means a local profile.
 */
public record ProfileRef(Kind kind, UUID userId, String username, String host) {

    public enum Kind {
        USER_ID,
        USERNAME
    }

    public static ProfileRef local(UUID userId) {
        return new ProfileRef(Kind.USER_ID, userId, null, null);
    }

    /**
     * Parses a reference; a bare word that is not a UUID is read as a username.
     *
     * @throws ProfileException {@code PROFILE_REF_INVALID} for a blank or malformed reference
     */
    public static ProfileRef parse(String raw) {
        String s = raw == null ? "" : raw.trim();
        boolean at = s.startsWith("@");
        if (at) s = s.substring(1);
        String host = null;
        int sep = s.indexOf('@');
        if (sep >= 0) {
            host = s.substring(sep + 1).trim().toLowerCase(Locale.ROOT);
            s = s.substring(0, sep).trim();
            if (host.isEmpty() || host.contains("@") || host.contains("/")) {
                throw invalid(raw);
            }
        }
        if (s.isEmpty() || s.contains("/")) {
            throw invalid(raw);
        }
        if (!at) {
            try {
                return new ProfileRef(Kind.USER_ID, UUID.fromString(s), null, host);
            } catch (IllegalArgumentException notUuid) {
                // a bare name
            }
        }
        String name = UsernamePolicy.fold(s);
        if (name.isEmpty()) {
            throw invalid(raw);
        }
        return new ProfileRef(Kind.USERNAME, null, name, host);
    }

    /** Whether the profile lives on another node. */
    public boolean isFederated(ProfileNodeIdentity node) {
        return host != null && !host.isBlank() && !node.isSelf(host);
    }

    public String asString() {
        String base = kind == Kind.USER_ID ? String.valueOf(userId) : "@" + username;
        return host == null || host.isBlank() ? base : base + "@" + host;
    }

    private static ProfileException invalid(String raw) {
        return new ProfileException(ProfileErrorCode.PROFILE_REF_INVALID, "неверная ссылка на профиль")
                .with("ref", raw);
    }
}
