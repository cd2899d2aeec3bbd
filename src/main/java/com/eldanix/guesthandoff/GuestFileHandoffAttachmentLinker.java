package com.eldanix.guesthandoff;

import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Links the claimed attachment to its hand-off record when a claim event
 * arrives. Events missing the code hash, user or attachment are ignored.
 */
@Component
@Profile("server")
public class GuestFileHandoffAttachmentLinker {

    private final GuestFileHandoffStore store;

    public GuestFileHandoffAttachmentLinker(GuestFileHandoffStore store) {
        this.store = store;
    }

    @EventListener
    public void claimed(GuestFileClaimedEvent event) {
        // Nothing can be matched or linked without all three; a malformed code arrives here as a
        // null hash.
        if (event.codeHash() == null || event.attachmentId() == null || event.userId() == null) return;
        // Runs for first claims only, since repeat claims publish no event.
        store.linkAttachment(event.codeHash(), event.userId(), event.attachmentId());
    }
}
