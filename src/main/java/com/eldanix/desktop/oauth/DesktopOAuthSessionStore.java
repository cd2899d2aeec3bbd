/*
 * Keeps desktop OAuth sessions in memory, keyed by a random clientState, each with a ten-minute
 * lifetime. create and get both purge expired entries before acting, and get also refuses a
 * session that expired after that purge. A session holds values fixed at creation, such as server
 * URL, verifier, provider and expiry. It also holds volatile fields that the service updates as
 * the flow moves between statuses. The concurrent map and volatile fields make those updates
 * visible to requests on other threads.
 */
package com.eldanix.desktop.oauth;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("desktop")
public class DesktopOAuthSessionStore {

    /**
     * Sessions start in WAITING_CALLBACK, and an exchange moves them to REQUIRES_2FA, SUCCESS or
     * ERROR. REQUIRES_2FA can move on again after confirmTwoFactor.
     */
    public enum Status {
        WAITING_CALLBACK,
        REQUIRES_2FA,
        SUCCESS,
        ERROR
    }

    public static final class Session {
        private final String clientState;
        private final String serverUrl;
        private final String loopbackCallbackUrl;
        private final String codeVerifier;
        private final Instant expiresAt;
        private final String provider;

        /**
         * These fields are volatile so that a status set during one request is visible to a later
         * poll on another thread. The initial message is replaced as the flow advances.
         */
        private volatile Status status = Status.WAITING_CALLBACK;
        private volatile String message = "Waiting for the provider callback...";
        private volatile String ticket;
        private volatile String userId;
        private volatile String localJwt;

        /**
         * Apple-only: raw {@code nonce} для нативного Apple-flow. Не используется
         * в web/loopback-flow'ах. Заполняется в {@link DesktopGoogleOAuthClientService#startAppleNative(String)}.
         */
        private volatile String appleNonce;

        /**
         * The constructor is package-private; create builds sessions with an expiry derived from
         * ttl.
         */
        Session(String clientState, String serverUrl, String loopbackCallbackUrl, String codeVerifier, Instant expiresAt, String provider) {
            this.clientState = clientState;
            this.serverUrl = serverUrl;
            this.loopbackCallbackUrl = loopbackCallbackUrl;
            this.codeVerifier = codeVerifier;
            this.expiresAt = expiresAt;
            this.provider = provider;
        }

        public String getProvider() {
            return provider;
        }

        public String getClientState() {
            return clientState;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public String getLoopbackCallbackUrl() {
            return loopbackCallbackUrl;
        }

        public String getCodeVerifier() {
            return codeVerifier;
        }

        public Instant getExpiresAt() {
            return expiresAt;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getTicket() {
            return ticket;
        }

        public void setTicket(String ticket) {
            this.ticket = ticket;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getLocalJwt() {
            return localJwt;
        }

        public void setLocalJwt(String localJwt) {
            this.localJwt = localJwt;
        }

        public String getAppleNonce() {
            return appleNonce;
        }

        public void setAppleNonce(String appleNonce) {
            this.appleNonce = appleNonce;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * The lifetime is counted from creation and not renewed on access. A session created at time T
     * expires at T plus 10 minutes, and a get one second after that returns null.
     */
    private final Duration ttl = Duration.ofMinutes(10);

    /**
     * Purges expired sessions, then registers a fresh one. Its clientState comes from 16 random
     * bytes, which give a 22-character base64url string.
     */
    public Session create(String serverUrl, String loopbackCallbackUrl, String codeVerifier, String provider) {
        cleanupExpired();
        String clientState = randomUrlSafe(16);
        Session s = new Session(clientState, serverUrl, loopbackCallbackUrl, codeVerifier, Instant.now().plus(ttl), provider);
        sessions.put(clientState, s);
        return s;
    }

    /**
     * Returns null for a null, unknown or expired clientState. The expiry recheck catches a
     * session that expired after cleanupExpired ran and removes it.
     */
    public Session get(String clientState) {
        cleanupExpired();
        if (clientState == null) return null;
        Session s = sessions.get(clientState);
        if (s == null) return null;
        if (Instant.now().isAfter(s.getExpiresAt())) {
            sessions.remove(clientState);
            return null;
        }
        return s;
    }

    public void remove(String clientState) {
        sessions.remove(clientState);
    }

    private void cleanupExpired() {
        Instant now = Instant.now();
        // A full scan on each create and get keeps abandoned sessions from accumulating in the
        // map.
        sessions.entrySet().removeIf(e -> e.getValue() == null || now.isAfter(e.getValue().getExpiresAt()));
    }

    /**
     * Uses the shared SecureRandom field instead of creating one per call.
     */
    private String randomUrlSafe(int bytes) {
        byte[] buf = new byte[bytes];
        random.nextBytes(buf);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }
}
