package com.eldanix.audit;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuditAggregateInsertTxService {

    private final UserItemViewRepo userItemViewRepo;

    public AuditAggregateInsertTxService(UserItemViewRepo userItemViewRepo) {
        this.userItemViewRepo = userItemViewRepo;
    }

    /**
     * Inserts the row in a NEW transaction and flushes immediately so database
     * constraints are checked right away. A constraint violation aborts ONLY
     * this transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, timeout = 5)
    public void insertNew(UserItemView row) {
        // saveAndFlush forces the insert inside this separate 5-second transaction, so a
        // constraint failure surfaces and rolls back here rather than at the caller's commit.
        userItemViewRepo.saveAndFlush(row);
    }
}
