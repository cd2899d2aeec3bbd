package com.eldanix.service;

import java.util.List;
import java.util.UUID;

/**
 * Application event carrying the ids of attachments that have been deleted.
 */
public record AttachmentsDeletedEvent(List<UUID> attachmentIds) {
  /**
   * Null becomes an empty list. The immutable copy hides later changes to the caller's list and
   * rejects null ids.
   */
  public AttachmentsDeletedEvent {
    attachmentIds = (attachmentIds == null) ? List.of() : List.copyOf(attachmentIds);
  }
}
