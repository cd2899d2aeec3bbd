/*
 * Stores and reads score rows per form submission and visitor: by submission, in scoring order for
 * one visitor, or newest first for a form.
 */
package com.eldanix.repository;

import com.eldanix.model.FormSubmissionScore;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FormSubmissionScoreRepository extends JpaRepository<FormSubmissionScore, UUID> {
    /**
     * At most one score per submission and form, or Spring Data throws.
     */
    Optional<FormSubmissionScore> findBySubmissionIdAndFormId(UUID submissionId, UUID formId);
    List<FormSubmissionScore> findByFormIdAndVisitorIdOrderByScoredAtAsc(UUID formId, String visitorId);
    /**
     * Counts in the database without loading rows.
     */
    long countByFormIdAndVisitorId(UUID formId, String visitorId);
    List<FormSubmissionScore> findByFormIdOrderByScoredAtDesc(UUID formId);
}
