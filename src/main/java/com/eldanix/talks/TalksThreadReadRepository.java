package com.eldanix.talks;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Rows are addressed by the (rootMessageId, userId) key.
 */
@Repository
public interface TalksThreadReadRepository extends JpaRepository<TalksThreadRead, TalksThreadRead.Key> {
}
