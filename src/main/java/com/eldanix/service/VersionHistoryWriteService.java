/*
 * Persists a version-history record through its repository in a separate transaction, so the write
 * commits or rolls back independently of whatever transaction the caller holds.
 */
package com.eldanix.service;

import com.eldanix.model.VersionHistory;
import com.eldanix.repository.VersionHistoryRepository;

import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VersionHistoryWriteService {
    private final VersionHistoryRepository versionHistoryRepository;

    public VersionHistoryWriteService(VersionHistoryRepository versionHistoryRepository) {
        // A missing repository fails at construction with a NullPointerException naming the
        // parameter, not on the first save.
        this.versionHistoryRepository = Objects.requireNonNull(
                versionHistoryRepository, "versionHistoryRepository");
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so this row stays committed even if the caller
     * later rolls back.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void saveInNewTransaction(VersionHistory versionHistory) {
        versionHistoryRepository.save(versionHistory);
    }
}
