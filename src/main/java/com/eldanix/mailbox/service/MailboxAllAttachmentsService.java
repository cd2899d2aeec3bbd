/*
 * Lists the attachments of one mail account a page at a time for its owner and maps repository
 * rows to response items. The account is first resolved through MailboxAccountService.require, and
 * the query itself also filters by user. File names are decoded with MailboxHeaderWords, and
 * sender JSON is parsed leniently.
 */
package com.eldanix.mailbox.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.connector.MailboxHeaderWords;
import com.eldanix.mailbox.repository.MailboxAttachmentListRow;
import com.eldanix.mailbox.repository.MailboxAttachmentRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("server")
public class MailboxAllAttachmentsService {
  private final MailboxAccountService accounts;
  private final MailboxAttachmentRepository attachments;
  private final ObjectMapper mapper;

  public MailboxAllAttachmentsService(MailboxAccountService accounts,
      MailboxAttachmentRepository attachments, ObjectMapper mapper) {
    this.accounts = accounts; this.attachments = attachments; this.mapper = mapper;
  }

  @Transactional(readOnly = true)
  public MailboxResponses.MailboxAttachmentPage list(UUID userId, UUID accountId,
      int page, int limit) {
    // Page is zero-based; limit must be 1 to 100.
    if (page < 0 || limit < 1 || limit > 100) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    }
    // Used only for its check: a missing or foreign account throws NOT_FOUND before any attachment
    // query runs.
    accounts.require(userId, accountId);
    Page<MailboxAttachmentListRow> rows = attachments.findAllFiles(userId, accountId, PageRequest.of(page, limit));
    var items = rows.stream().map(this::item).toList();
    return new MailboxResponses.MailboxAttachmentPage(
        items, page, limit, rows.getTotalElements(), rows.hasNext());
  }

  /**
   * A null received time stays null instead of failing the conversion.
   */
  private MailboxResponses.MailboxAttachmentItem item(MailboxAttachmentListRow row) {
    return new MailboxResponses.MailboxAttachmentItem(row.getAttachmentId(),
        row.getMessageId(), MailboxHeaderWords.decode(row.getFileName()),
        row.getContentType(),
        row.getSizeBytes(), row.getSubject(), addresses(row.getSenderJson()),
        row.getReceivedAt() == null ? null : row.getReceivedAt().toInstant());
  }

  /**
   * Blank or malformed stored sender JSON gives an empty list, so one bad row does not fail the
   * page.
   */
  private List<MailboxResponses.Address> addresses(String json) {
    if (json == null || json.isBlank()) return List.of();
    try { return mapper.readValue(json,
        new TypeReference<List<MailboxResponses.Address>>() {}); }
    catch (Exception invalidStoredAddress) { return List.of(); }
  }
}
