package com.eldanix.talks;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/** Repository for {@link TalksAttachmentMeta}. Keyed by attachment id. */
@Repository
public interface TalksAttachmentMetaRepository extends JpaRepository<TalksAttachmentMeta, UUID> {
}
