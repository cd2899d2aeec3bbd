/*
 * Spring Data repository of thread support records, read per thread.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ActivityProjectThreadSupport;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ActivityProjectThreadSupportRepository
        extends JpaRepository<ActivityProjectThreadSupport, UUID> {

    /**
     * Empty list, not null, when the thread has no rows.
     */
    List<ActivityProjectThreadSupport> findByThreadId(UUID threadId);
}
