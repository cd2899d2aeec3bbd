package com.eldanix.service;

import com.eldanix.model.Pin;
import com.eldanix.repository.PinRepository;
import com.eldanix.security.PinSecretCrypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Service for managing PIN codes for workspace items
 */
@Slf4j
@Service
@AllArgsConstructor
public class PinService {

    private final PinRepository pinRepository;

    private final PinSecretCrypto pinSecretCrypto;

    private final PinAttemptLimiter attemptLimiter;

    /**
     * Set or update a PIN for a workspace item
     */
    public Pin setPin(UUID workspaceItemId, String pin) {
        Optional<Pin> existingPin = pinRepository.findByWorkspaceItemId(workspaceItemId);

        Pin pinEntity;
        if (existingPin.isPresent()) {
            pinEntity = existingPin.get();
            // A new PIN starts with a fresh failure counter.
            pinEntity.setFailedAttempts(0);
        } else {
            pinEntity = Pin.builder()
                    .workspaceItemId(workspaceItemId)
                    .build();
        }

        pinEntity.setPin(protect(workspaceItemId, pin));

        return pinRepository.save(pinEntity);
    }

    private String protect(UUID workspaceItemId, String pin) {
        if (!pinSecretCrypto.isConfigured()) {
            log.warn("PIN encryption key is not configured; storing PIN of item {} as plaintext", workspaceItemId);
            return pin;
        }
        return pinSecretCrypto.encrypt(workspaceItemId, pin);
    }

    /**
     * Get the PIN for a workspace item
     */
    public Optional<String> getPin(UUID workspaceItemId) {
        return pinRepository.findByWorkspaceItemId(workspaceItemId).map(pinEntity -> {
            String stored = pinEntity.getPin();
            // getPin may write: a row not yet encrypted is re-saved encrypted once a key is
            // configured.
            String clear = pinSecretCrypto.decrypt(workspaceItemId, stored);
            if (!pinSecretCrypto.isEncrypted(stored) && pinSecretCrypto.isConfigured()) {
                // PIN rows still stored as plaintext -> encrypt on first read
                pinEntity.setPin(pinSecretCrypto.encrypt(workspaceItemId, clear));
                pinRepository.save(pinEntity);
            }
            return clear;
        });
    }

    /**
     * Check if an item has a PIN
     */
    public boolean hasPin(UUID workspaceItemId) {
        return pinRepository.findByWorkspaceItemId(workspaceItemId).isPresent();
    }

    /**
     * Remove PIN from a workspace item
     */
    public void removePin(UUID workspaceItemId) {
        pinRepository.findByWorkspaceItemId(workspaceItemId).ifPresent(pinRepository::delete);
        // Resets only the current caller's bucket, because the limiter key includes the caller's
        // address.
        attemptLimiter.recordSuccess(workspaceItemId);
    }

    /**
     * Retry-After seconds for the throttle, but only once a PIN candidate was actually offered.
     */
    public long throttleRetryAfterSeconds(UUID workspaceItemId, String pin) {
        // A blank candidate is not a guess, so no Retry-After is reported even when the bucket is
        // exhausted.
        if (pin == null || pin.isBlank()) {
            return 0;
        }
        return throttleRetryAfterSeconds(workspaceItemId);
    }

    /**
     * Retry-After seconds while the item is locked out for this caller, 0 when an attempt is allowed. Attempt limits only
     * exist once a PIN is set, so an unprotected item always reports 0.
     */
    public long throttleRetryAfterSeconds(UUID workspaceItemId) {
        // Checked before the limiter so that unprotected items never get a bucket created.
        if (!hasPin(workspaceItemId)) {
            return 0;
        }
        return attemptLimiter.retryAfterSeconds(workspaceItemId);
    }

    /**
     * True once this caller has used up the item's failed-attempt budget.
     */
    public boolean isThrottled(UUID workspaceItemId) {
        // Does not check hasPin. On an unseen item this creates a full bucket and returns false.
        return attemptLimiter.retryAfterSeconds(workspaceItemId) > 0;
    }

    /**
     * Check if the provided PIN matches the stored PIN.
     * A workspace item without a PIN never matches.
     *
     * <p>Guesses are rate-limited per (item, client address). A caller that has exhausted the budget is refused without
     * comparing the PIN — a successful guess must not slip through on an exhausted bucket.</p>
     */
    public boolean checkPin(UUID workspaceItemId, String pin) {
        // Rejected before the limiter, so a blank PIN neither reads the bucket nor counts as a
        // failure.
        if (pin == null || pin.isBlank()) {
            return false; // empty PINs cannot match either, in particular not when nothing is stored
        }
        // The budget is checked before the PIN is loaded, so an exhausted caller causes no
        // repository read and no comparison.
        if (!attemptLimiter.allowAttempt(workspaceItemId)) {
            log.warn("Too many failed PIN attempts for item {}; refusing further tries", workspaceItemId);
            return false;
        }
        Optional<String> stored = getPin(workspaceItemId);
        // A missing PIN is refused without recording a failure.
        if (stored.isEmpty()) {
            log.warn("Item {} requires a PIN but none is stored; refusing anonymous access", workspaceItemId);
            return false;
        }
        // MessageDigest.isEqual does not stop at the first differing byte, so the comparison time
        // does not reveal the matching prefix length.
        boolean match = MessageDigest.isEqual(
                stored.get().getBytes(StandardCharsets.UTF_8),
                pin.getBytes(StandardCharsets.UTF_8));
        if (match) {
            // A correct PIN clears earlier failures for this caller.
            attemptLimiter.recordSuccess(workspaceItemId);
        } else {
            attemptLimiter.recordFailure(workspaceItemId);
        }
        return match;
    }
}
