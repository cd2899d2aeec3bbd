package com.eldanix.guesthandoff;

import java.util.UUID;

/**
 * Published the first time a hand-off is claimed. It carries
 * {@code only the code hash}: the raw code is a bearer secret and must not
 * travel in the event. Repeated claims publish nothing.
 */
public record GuestFileClaimedEvent(UUID userId, String codeHash, UUID attachmentId) {

    /** Builds the event from a raw code, hashing it at the boundary. */
    public static GuestFileClaimedEvent of(String code, UUID userId, UUID attachmentId) {
        // Only the hash leaves this factory.
        return new GuestFileClaimedEvent(userId, codeHash(code), attachmentId);
    }

    /** The store's code hash, or {@code null} for a malformed code. */
    public static String codeHash(String code) {
        // A malformed code yields a null hash, which the attachment linker ignores, so no link is
        // made.
        return GuestFileHandoffService.wellFormed(code)
                ? GuestFileHandoffService.hash(code)
                : null;
    }
}
