package com.eldanix.collab;

import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Under the server profile, invalidating a document drops its persisted Yjs updates and clears its
 * bootstrapped flag, so the next collaborative session builds the state again from the item's content.
 */
@Component
@Profile("server")
public class ServerYjsStateInvalidator extends YjsStateInvalidator {
    private final YjsDocRepository docRepo;
    private final YjsUpdateRepository updateRepo;

    public ServerYjsStateInvalidator(YjsDocRepository docRepo, YjsUpdateRepository updateRepo) {
        this.docRepo = docRepo;
        this.updateRepo = updateRepo;
    }

    @Override
    @Transactional
    public void invalidate(String docId) {
        if (docId == null) return;
        updateRepo.deleteByDocId(docId);
        docRepo.setBootstrapped(docId, false);
    }

    @Override
    @Transactional
    public void invalidate(UUID docId) {
        if (docId != null) invalidate(docId.toString());
    }
}
