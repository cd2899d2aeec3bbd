package com.eldanix.service;

import com.eldanix.model.Contact;
import com.eldanix.model.ContactStatus;
import com.eldanix.repository.ContactRepository;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Writes a symmetric ACCEPTED {@link Contact} pair between two users.
 *
 * <p>Defensive: a blocked relation is never re-opened, an existing accepted edge is left
 * untouched (idempotent), and any failure is logged and swallowed.
 */
@Service
public class ContactLinkService {

    private static final Logger log = LoggerFactory.getLogger(ContactLinkService.class);

    private final ContactRepository contacts;

    public ContactLinkService(ContactRepository contacts) {
        this.contacts = contacts;
    }

    /**
     * Ensure a symmetric ACCEPTED contact between {@code a} and {@code b}. Returns how many directed
     * edges were created/confirmed (0..2). Skips a blocked relation, heals a REQUESTED/PENDING row
     * to ACCEPTED, and is idempotent if both directions already accepted.
     */
    public int ensureMutualAccepted(UUID a, UUID b) {
        // Null ids and self-links return 0 without touching the repository.
        if (a == null || b == null || a.equals(b)) {
            return 0;
        }
        try {
            // A BLOCKED edge in either direction is never undone here.
            if (isBlocked(a, b) || isBlocked(b, a)) {
                return 0;
            }
            // Each direction is saved separately, with no transaction here. If the second
            // direction throws, the first edge stays written and the method still returns 0.
            return ensureOneWay(a, b) + ensureOneWay(b, a);
        } catch (Exception e) {
            log.warn("contact link: не удалось склеить {} <-> {}: {}", a, b, e.toString());
            return 0;
        }
    }

    /**
     * Only a non-deleted row counts, so a soft-deleted BLOCKED row does not stop the link.
     */
    private boolean isBlocked(UUID owner, UUID linked) {
        return contacts.findByOwnerIdAndLinkedUserIdAndDeletedFalse(owner, linked)
                .map(c -> c.getStatus() == ContactStatus.BLOCKED)
                .orElse(false);
    }

    private int ensureOneWay(UUID owner, UUID linked) {
        // Soft-deleted rows are not found, so a deleted relation gets a fresh row and the old one
        // is left in place.
        Optional<Contact> existing = contacts.findByOwnerIdAndLinkedUserIdAndDeletedFalse(owner, linked);
        Date now = new Date();
        if (existing.isPresent()) {
            Contact c = existing.get();
            // Only REQUESTED and PENDING are promoted, so the result counts changed edges. For
            // example, one side ACCEPTED and the other PENDING returns 1.
            if (c.getStatus() == ContactStatus.REQUESTED || c.getStatus() == ContactStatus.PENDING) {
                c.setStatus(ContactStatus.ACCEPTED);
                c.setRespondedAt(now);
                contacts.save(c);
                return 1;
            }
            return 0; // Any other status is left untouched.
        }
        // No relation at all → create an accepted contact directly.
        Contact c = new Contact();
        c.setOwnerId(owner);
        c.setLinkedUserId(linked);
        c.setStatus(ContactStatus.ACCEPTED);
        // Each direction records its own owner as requester.
        c.setRequestedBy(owner);
        c.setRespondedAt(now);
        c.setDeleted(false);
        contacts.save(c);
        return 1;
    }
}
