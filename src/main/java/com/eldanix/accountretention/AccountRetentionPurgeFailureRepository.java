/*
 * Spring Data repository for purge failure records, keyed by user id.
 */
package com.eldanix.accountretention;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountRetentionPurgeFailureRepository
    extends JpaRepository<AccountRetentionPurgeFailure, UUID> {
}
