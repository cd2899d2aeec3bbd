/*
 * Spring Data repository of project continuity embeddings, addressed by object type and object id.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectContinuityEmbedding;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectContinuityEmbeddingRepository extends JpaRepository<ProjectContinuityEmbedding, UUID> {

    /**
     * Both keys are strings matched exactly; several rows may share them.
     */
    List<ProjectContinuityEmbedding> findByObjectTypeAndObjectId(String objectType, String objectId);
}
