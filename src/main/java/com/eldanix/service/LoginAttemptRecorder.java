package com.eldanix.service;

import com.eldanix.model.LoginAttempt;
import com.eldanix.repository.LoginAttemptRepository;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Records login outcomes to {@code login_attempt}.
 *
 * <p>Must never interfere with a login. A locked DB, a dropped table, or a
 * schema mismatch turns into a warning line, and authentication carries on.
 *
 * <p>Recording is not retried and not queued. A lost attempt row is a lost
 * diagnostic; replaying it later would record the moment of replay, which
 * is a lie.
 */
@Service
public class LoginAttemptRecorder {

    private static final Logger log = LoggerFactory.getLogger(LoginAttemptRecorder.class);

    /**
     * Null when no repository bean exists. record then does nothing.
     */
    @Autowired(required = false)
    private LoginAttemptRepository repository;

    /** A full session was issued. Stored as {@code SUCCESS}. */
    public void recordSuccess(UUID userId, String email, HttpServletRequest request) {
        record("SUCCESS", userId, email, request);
    }

    /**
     * The password was accepted and the account has 2FA enabled, but no code
     * was offered, so no session was issued yet.
     *
     * <p>Stored as {@code TWO_FACTOR_REQUIRED}; the lockout does not count it
     * as a failure — the password is proven. This is <em>not</em> a failed
     * login, and calling it one would lock out customers who typed nothing
     * wrong.
     */
    public void recordTwoFactorRequired(UUID userId, String email, HttpServletRequest request) {
        record("TWO_FACTOR_REQUIRED", userId, email, request);
    }

    /**
     * The login did not produce a session. Stored as {@code FAILED}.
     */
    public void recordFailure(String email, HttpServletRequest request) {
        // A failed attempt has no proven user, so userId is null.
        record("FAILED", null, email, request);
    }

    private void record(String outcome, UUID userId, String email, HttpServletRequest request) {
        if (repository == null) {
            return; // No repository bean; nothing to record to.
        }
        try {
            LoginAttempt attempt = new LoginAttempt();
            attempt.setOutcome(outcome);
            attempt.setUserId(userId);
            // Values are trimmed before being cut, so a 300-character email keeps its first 255
            // characters.
            attempt.setEmail(trim(email, 255));
            attempt.setIpAddress(trim(clientIp(request), 64));
            attempt.setUserAgent(trim(header(request, "User-Agent"), 512));
            repository.save(attempt);
        } catch (Exception e) {
            // Catching Exception, not only data-access errors: whatever this
            // is, the login has already succeeded or failed and that is what
            // the caller gets back.
            log.warn("Login attempt was not written down; the login itself is unaffected. errorType={}",
                    e.getClass().getSimpleName());
        }
    }

    /**
     * The real client address.
     *
     * <p>Same derivation everywhere — see {@link ClientIpResolver}.
     */
    static String clientIp(HttpServletRequest request) {
        return ClientIpResolver.resolve(request);
    }

    private static String header(HttpServletRequest request, String name) {
        // A null request gives a null header rather than an exception.
        return request == null ? null : request.getHeader(name);
    }

    private static String trim(String value, int max) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max);
    }
}
