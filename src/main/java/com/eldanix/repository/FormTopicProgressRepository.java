package com.eldanix.repository;

import com.eldanix.model.FormTopicProgress;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Topic-by-topic progress state per (form, visitor), looked up by form, visitor
 * and optionally topic.
 */
@Repository
public interface FormTopicProgressRepository
  extends JpaRepository<FormTopicProgress, UUID> {

  /**
   * All topics of one visitor, in no guaranteed order.
   */
  List<FormTopicProgress> findByFormIdAndVisitorId(UUID formId, String visitorId);

  /**
   * findFirst tolerates duplicate rows for a topic and returns one of them without throwing. With
   * no ordering, which one is unspecified.
   */
  Optional<FormTopicProgress> findFirstByFormIdAndVisitorIdAndTopicId(UUID formId, String visitorId, String topicId);
}
