/*
 * Spring Data JPA repository for FormData submissions, extended by FormDataRepoCustom, whose
 * implementation Spring merges into the same bean; the lookups and deletes scope by formId.
 */
package com.eldanix.repository;

import com.eldanix.model.FormData;
import com.eldanix.repository.spec.FormDataRepoCustom;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * FormData Jpa Repository.
 */
@Repository
public interface FormDataRepository
  extends JpaRepository<FormData, UUID>, FormDataRepoCustom {
  List<FormData> findByFormId(UUID formId);

  /**
   * Empty when the id belongs to another form, so one form's entry can't be read through another.
   */
  Optional<FormData> findByIdAndFormId(UUID id, UUID formId);

  /**
   * Previous submitted entries for a (form, visitor) pair, newest first.
   */
  List<FormData> findByFormIdAndVisitorIdAndSubmittedTrueOrderBySubmittedAtDesc(
      UUID formId, String visitorId);

  @Transactional
  void deleteByIdAndFormId(UUID id, UUID formId);

  @Transactional
  void deleteByFormIdAndIdIn(UUID formId, List<UUID> ids);

  @Transactional
  void deleteByFormIdAndId(UUID formId, UUID id);
}
