package com.eldanix.accountmail;

import com.eldanix.security.CookieUtil;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;
import java.util.UUID;

/**
 * Carries a contact-invite token across the sign-in's two-factor step in a
 * short-lived cookie scoped to that step's path. The value is
 * {@code userId~token}, so only the same user can take it back.
 */
public final class ContactInviteSecondStep {

    public static final String COOKIE = "contactInvite2fa";
    public static final String PATH = "/v1/login/twofactor";

    /** Ten minutes. */
    static final int MAX_AGE_SECONDS = 600;

    /** Separates the user id from the token in the cookie value. */
    private static final char SEP = '~';

    private ContactInviteSecondStep() {}

    /**
     * Carry the token to the second step. Nothing is set when the response or
     * user id is missing or the token fails {@link ContactInviteToken#clean}.
     */
    public static void carry(HttpServletResponse response, UUID userId, String token) {
        // Missing input sets nothing and never fails the sign-in.
        if (response == null || userId == null) return;
        ContactInviteToken.clean(token)
                .ifPresent(t -> CookieUtil.setCookie(response, COOKIE,
                        userId + String.valueOf(SEP) + t, null, PATH,
                        MAX_AGE_SECONDS, true, true, "Lax"));
    }

    /**
     * Take it back at the end of the second step: the token carried for this
     * user, if any. A found cookie is cleared whether or not it matches.
     */
    public static Optional<String> take(HttpServletRequest request,
                                        HttpServletResponse response,
                                        UUID userId) {
        String raw = null;
        if (request != null && request.getCookies() != null) {
            for (Cookie c : request.getCookies()) {
                if (COOKIE.equals(c.getName())) {
                    raw = c.getValue();
                    break;
                }
            }
        }
        if (raw == null) return Optional.empty();
        // Cleared as soon as it is found, before the user check, so a cookie serves at most one
        // attempt.
        CookieUtil.setCookie(response, COOKIE, "", null, PATH, 0L, true, true, "Lax");

        // Only the user the cookie was written for may take the token.
        int sep = raw.indexOf(SEP);
        // sep <= 0 covers a missing separator and an empty user part.
        if (sep <= 0 || userId == null) return Optional.empty();
        if (!userId.toString().equals(raw.substring(0, sep))) return Optional.empty();
        // The token is cleaned again because the cookie value came from the client.
        return ContactInviteToken.clean(raw.substring(sep + 1));
    }
}
