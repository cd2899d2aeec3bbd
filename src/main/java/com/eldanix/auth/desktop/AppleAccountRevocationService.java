/*
 * Revokes and then removes the Apple refresh token kept for a user whose account is being deleted.
 * It reads the decrypted token from AppleSignInTokenStore, asks AppleTokenClient to revoke it at
 * Apple with the refresh_token hint, and then deletes the stored row whether or not revocation
 * succeeded. Exceptions from the lookup, revoke and delete calls are logged by exception class
 * name only and never propagate, so callers get a plain boolean.
 */
package com.eldanix.auth.desktop;

import com.eldanix.log.LoggingService;
import com.eldanix.model.User;

import java.util.Optional;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Revokes a user's stored Apple refresh token when they delete their account.
 */
@Service
@Profile("server")
public class AppleAccountRevocationService {

    private final AppleSignInTokenStore tokenStore;
    private final AppleTokenClient tokenClient;
    private final LoggingService loggingService;

    public AppleAccountRevocationService(AppleSignInTokenStore tokenStore,
                                         AppleTokenClient tokenClient,
                                         LoggingService loggingService) {
        this.tokenStore = tokenStore;
        this.tokenClient = tokenClient;
        this.loggingService = loggingService;
    }

    /**
     * Lookup, revocation and cleanup failures are logged rather than thrown.
     *
     * @return true when a stored token was confirmed revoked at Apple
     */
    public boolean revokeOnAccountDeletion(User user) {
        // Without an id there is no key to look up in the store, so nothing is attempted.
        if (user == null || user.getId() == null) return false;

        Optional<AppleSignInTokenStore.StoredToken> stored;
        try {
            stored = tokenStore.find(user.getId());
        } catch (Exception e) {
            loggingService.logInfo("Apple token lookup failed for user " + user.getId()
                    + ": " + e.getClass().getSimpleName());
            return false;
        }
        if (stored.isEmpty()) {
            // Only a user with an Apple subject but no stored token is logged; users who never
            // signed in with Apple are skipped silently.
            if (user.getAppleSub() != null) {
                loggingService.logInfo("Apple account " + user.getId()
                        + " deleted without a stored token to revoke");
            }
            return false;
        }

        boolean revoked = false;
        try {
            tokenClient.revoke(stored.get().clientId(), stored.get().refreshToken(), "refresh_token");
            revoked = true;
            loggingService.logInfo("Apple token revoked for deleted user " + user.getId());
        } catch (Exception e) {
            loggingService.logInfo("Apple token revoke failed for user " + user.getId()
                    + ": " + e.getClass().getSimpleName());
        }

        // Cleanup runs even after a failed revoke, so the row is removed either way and a later
        // call for the same user finds nothing to retry.
        try {
            tokenStore.delete(user.getId());
        } catch (Exception e) {
            loggingService.logInfo("Apple token cleanup failed for user " + user.getId()
                    + ": " + e.getClass().getSimpleName());
        }
        // False can still mean the row was deleted, for example when the revoke threw but the
        // delete succeeded.
        return revoked;
    }
}
