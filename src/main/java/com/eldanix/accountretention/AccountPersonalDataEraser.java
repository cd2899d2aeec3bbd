/*
 * Erases one user's personal data inside a single transaction, in a fixed order: mailbox accounts,
 * owned files, authored chat messages, created pages, started recordings, then rows in a fixed
 * list of per-user link tables. Anything the retention scope reports as shared with others is kept
 * but detached from the user, while unshared data is blanked, flagged deleted or removed. Stored
 * file bytes are not deleted here: each file identifier is handed to the file purge for staging,
 * which keeps the row changes and the storage cleanup as separate steps. The counts gathered along
 * the way come back in an Erased record.
 */
package com.eldanix.accountretention;

import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxMessageDisposition;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.service.MailboxAccountRemovalService;
import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentVersion;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.Page;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.AttachmentVersionRepository;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.TranscriptRevisionRepository;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Erases the application-owned personal data of a user. */
@Service
@Profile("server")
public class AccountPersonalDataEraser {
  /**
   * Tables holding per-user rows, each paired with the column that holds the user's id. A DELETE
   * runs on a table only when hasColumn finds that column, so entries absent from the current
   * schema are skipped.
   */
  private static final List<UserLink> USER_LINKS = List.of(
      new UserLink("effective_permissions", "user_id"), new UserLink("roles", "user_id"),
      new UserLink("user_workspace_membership", "user_id"), new UserLink("user_ui_pref", "user_id"),
      new UserLink("user_room_favorite", "user_id"), new UserLink("user_dm_pin", "user_id"),
      new UserLink("user_dm_hidden", "user_id"), new UserLink("archived_chat_rooms", "user_id"),
      new UserLink("web_push_subscription", "user_id"), new UserLink("talks_chat_read_state", "user_id"),
      new UserLink("talks_thread_read", "user_id"), new UserLink("talks_message_hidden", "user_id"),
      new UserLink("talks_hidden_dismissed", "user_id"), new UserLink("calendar_subscription", "user_id"),
      new UserLink("livekit_group_members", "user_id"), new UserLink("channel_post_save", "user_id"),
      new UserLink("channel_ban", "user_id"), new UserLink("channel_subscription_source", "user_id"),
      new UserLink("channel_page_grant", "user_id"));

  private final MailboxAccountRepository mailboxAccounts;
  private final MailboxAccountRemovalService mailboxRemoval;
  private final AttachmentRepository attachments;
  private final AttachmentVersionRepository attachmentVersions;
  private final LiveKitChatMessageRepository messages;
  private final PageRepository pages;
  private final LiveKitRecordingRepository recordings;
  private final LiveKitParticipantRecordingRepository participantRecordings;
  private final TranscriptRevisionRepository transcriptRevisions;
  private final AccountRetentionScope scope;
  private final AccountRetentionFilePurge filePurge;
  private final JdbcTemplate jdbc;

  public AccountPersonalDataEraser(
      MailboxAccountRepository mailboxAccounts,
      MailboxAccountRemovalService mailboxRemoval,
      AttachmentRepository attachments,
      AttachmentVersionRepository attachmentVersions,
      LiveKitChatMessageRepository messages,
      PageRepository pages,
      LiveKitRecordingRepository recordings,
      LiveKitParticipantRecordingRepository participantRecordings,
      TranscriptRevisionRepository transcriptRevisions,
      AccountRetentionScope scope,
      AccountRetentionFilePurge filePurge,
      JdbcTemplate jdbc) {
    this.mailboxAccounts = mailboxAccounts;
    this.mailboxRemoval = mailboxRemoval;
    this.attachments = attachments;
    this.attachmentVersions = attachmentVersions;
    this.messages = messages;
    this.pages = pages;
    this.recordings = recordings;
    this.participantRecordings = participantRecordings;
    this.transcriptRevisions = transcriptRevisions;
    this.scope = scope;
    this.filePurge = filePurge;
    this.jdbc = jdbc;
  }

  /**
   * All steps share one transaction, so a failure in any step rolls back the database changes of
   * the earlier ones.
   */
  @Transactional
  public Erased erase(UUID userId) {
    int mailboxes = 0;
    for (MailboxAccount account : mailboxAccounts.findByUserIdOrderByCreatedAtAsc(userId)) {
      // The DELETE disposition name is passed to the removal service for every account, and each
      // account removed adds one to the mailbox count.
      mailboxRemoval.remove(userId, account.getId(), MailboxMessageDisposition.DELETE.name());
      mailboxes++;
    }

    int filesDeleted = 0;
    int sharedFilesPreserved = 0;
    // A shared file keeps its row and content but loses its owner. An unshared file has its stored
    // content staged and its row deleted. The loop walks a copy of the result so that saves and
    // deletes leave the walked list unchanged.
    for (Attachment file : List.copyOf(attachments.findByOwnerId(userId))) {
      if (scope.attachmentIsShared(file, userId)) {
        file.setOwnerId(null);
        attachments.save(file);
        sharedFilesPreserved++;
      } else {
        stageAndDelete(file, userId);
        filesDeleted++;
      }
    }

    // Pages run before recordings, so pages linked to shared recordings are skipped there.
    // Recordings then erase the summary and decisions pages of their own unshared recordings.
    int messagesErased = eraseMessages(userId);
    erasePages(userId);
    eraseRecordings(userId);
    int linksDeleted = 0;
    for (UserLink link : USER_LINKS) {
      if (hasColumn(link.table(), link.column())) {
        // The sum is a row count over all tables; for example, 2 rows in roles and 1 in
        // user_ui_pref give 3.
        linksDeleted += jdbc.update(
            "DELETE FROM " + link.table() + " WHERE " + link.column() + " = ?", userId);
      }
    }
    return new Erased(mailboxes, filesDeleted, sharedFilesPreserved, messagesErased, linksDeleted);
  }

  /**
   * Stages for purge each stored file of the attachment that nothing else uses, then deletes the
   * version rows and the attachment row. A version's file counts as used elsewhere when another
   * attachment has a version with the same storage type and file name, or when another attachment
   * references it.
   */
  private void stageAndDelete(Attachment file, UUID userId) {
    for (AttachmentVersion version : List.copyOf(
        attachmentVersions.findByAttachmentIdOrderByVersionNumberDesc(file.getId()))) {
      if (attachmentVersions.countByStorageTypeAndFileNameAndAttachmentIdNot(
              version.getStorageType(), version.getFileName(), file.getId()) == 0
          && attachments.countOtherReferencesToStoredFile(
              file.getId(), version.getFileName(), version.getStorageType()) == 0) {
        filePurge.stageFile(userId, version.getId(),
            storageIdentifier(version.getFileName(), version.getStorageType()),
            version.getStorageType(), false);
      }
    }
    attachmentVersions.deleteByAttachmentId(file.getId());
    // A deleted file with a trash name is staged under that name rather than its live file name,
    // and the deleted flag is passed along with it.
    String identifier = file.isDeleted() && file.getTrashFileName() != null
        ? file.getTrashFileName()
        : file.getFileName();
    // With no storage type or identifier nothing is staged, but the attachment row is still
    // deleted.
    if (file.getStorageType() != null && identifier != null
        && attachments.countOtherReferencesToStoredFile(
            file.getId(), identifier, file.getStorageType()) == 0) {
      filePurge.stageFile(userId, file.getId(),
          storageIdentifier(identifier, file.getStorageType()), file.getStorageType(), file.isDeleted());
    }
    attachments.delete(file);
  }

  /**
   * Every authored message loses its sender id and gets a fixed placeholder sender name. Only
   * messages the scope does not report as shared also lose their text, attachment ids and mentions
   * and are flagged deleted. The return value counts all authored messages, shared or not, and all
   * of them are saved in one saveAll call.
   */
  private int eraseMessages(UUID userId) {
    List<LiveKitChatMessage> authored = List.copyOf(messages.findBySenderIdOrderByCreatedAtAsc(userId));
    for (LiveKitChatMessage message : authored) {
      if (!scope.messageIsShared(message, userId)) {
        message.setMessage("");
        message.setAttachmentIds(null);
        message.setMentions(null);
        message.setDeleted(true);
      }
      message.setSenderId(null);
      message.setSenderName("Удалённый пользователь");
    }
    messages.saveAll(authored);
    return authored.size();
  }

  /**
   * Collects the summary and decisions page ids of shared recordings this user started and leaves
   * those pages untouched even when the user created them. Every other page the user created goes
   * through erasePage.
   */
  private void erasePages(UUID userId) {
    Set<UUID> sharedMeetingPages = new HashSet<>();
    for (LiveKitRecording recording : recordings.findByStartedByOrderByCreatedAtDesc(userId)) {
      if (scope.recordingIsShared(recording, userId)) {
        if (recording.getSummaryPageId() != null) {
          sharedMeetingPages.add(recording.getSummaryPageId());
        }
        if (recording.getDecisionsPageId() != null) {
          sharedMeetingPages.add(recording.getDecisionsPageId());
        }
      }
    }
    for (Page page : List.copyOf(pages.findByCreatedBy(userId))) {
      if (!sharedMeetingPages.contains(page.getId())) {
        erasePage(page, userId);
      }
    }
  }

  /**
   * Null pages, which erasePageById passes for a missing id, and pages the scope reports as shared
   * are left as they are. Otherwise the content and draft are staged before filePath is cleared,
   * since staging reads the path. The row is kept as a deleted placeholder with its text blanked.
   */
  private void erasePage(Page page, UUID userId) {
    if (page == null || scope.pageIsShared(page.getId(), userId)) {
      return;
    }
    filePurge.stagePageContent(userId, page.getId(), page.getFilePath(), page.getStorageType());
    filePurge.stagePageDraft(userId, page.getId(), page.getStorageType());
    page.setTitle("Удалено");
    page.setName("Удалено");
    page.setContentText(null);
    page.setPlainText(null);
    page.setDraftContent(null);
    page.setDraftPlain(null);
    page.setFilePath(null);
    page.setDeleted(true);
    page.setDeletedAt(new Date());
    pages.save(page);
  }

  /**
   * A shared recording stays intact, and only this user's participant rows are anonymized. An
   * unshared recording loses its starter and file URL and is flagged deleted. All its participant
   * rows are anonymized and stripped of media, its transcript revisions are removed, and its
   * summary and decisions pages are erased unless the scope reports them as shared.
   */
  private void eraseRecordings(UUID userId) {
    for (LiveKitRecording recording : List.copyOf(
        recordings.findByStartedByOrderByCreatedAtDesc(userId))) {
      if (scope.recordingIsShared(recording, userId)) {
        anonymizeParticipant(recording.getId(), userId, false);
        continue;
      }
      recording.setStartedBy(null);
      recording.setFileUrl(null);
      recording.setDeleted(true);
      recording.setDeletedAt(new Date());
      recordings.save(recording);
      anonymizeParticipant(recording.getId(), userId, true);
      transcriptRevisions.deleteByRecordingId(recording.getId());
      erasePageById(recording.getSummaryPageId(), userId);
      erasePageById(recording.getDecisionsPageId(), userId);
    }
  }

  private void erasePageById(UUID pageId, UUID userId) {
    if (pageId != null) {
      erasePage(pages.findById(pageId).orElse(null), userId);
    }
  }

  /**
   * With eraseAll false, only rows whose participant id equals userId change, and their file and
   * transcript stay. With eraseAll true, every row of the recording is anonymized and loses its
   * file URL and VTT transcript. Rows with a null participant id never match userId.
   */
  private void anonymizeParticipant(UUID recordingId, UUID userId, boolean eraseAll) {
    List<LiveKitParticipantRecording> rows =
        participantRecordings.findByRecordingIdOrderByStartedAtAsc(recordingId);
    for (LiveKitParticipantRecording row : rows) {
      if (!eraseAll && !userId.equals(row.getParticipantUserId())) {
        continue;
      }
      row.setParticipantUserId(null);
      row.setParticipantIdentity("deleted");
      row.setParticipantName("Удалённый пользователь");
      if (eraseAll) {
        row.setFileUrl(null);
        row.setTranscriptVtt(null);
      }
      participantRecordings.save(row);
    }
  }

  /**
   * LOCAL identifiers are cut to their last path element, so "uploads/ab/report.pdf" becomes
   * "report.pdf". Other storage types keep the identifier as given, and null stays null.
   */
  private static String storageIdentifier(String identifier, FileStorageType storageType) {
    if (identifier == null) {
      return null;
    }
    return storageType == FileStorageType.LOCAL
        ? Paths.get(identifier).getFileName().toString()
        : identifier;
  }

  /** Looks the column up both as written and in upper case, since metadata name case varies by database. */
  private boolean hasColumn(String table, String column) {
    // execute may return null, and Boolean.TRUE.equals turns that into false. Catalog and schema
    // are passed as null, so a match in any schema counts.
    return Boolean.TRUE.equals(jdbc.execute((Connection connection) -> {
      DatabaseMetaData meta = connection.getMetaData();
      for (String[] names : List.of(
          new String[] {table, column},
          new String[] {table.toUpperCase(Locale.ROOT), column.toUpperCase(Locale.ROOT)})) {
        // Try-with-resources closes each metadata result set, including when the first name pair
        // already matches.
        try (ResultSet found = meta.getColumns(null, null, names[0], names[1])) {
          if (found.next()) {
            return true;
          }
        }
      }
      return false;
    }));
  }

  private record UserLink(String table, String column) {}

  /**
   * linksDeleted is a row count across the link tables; the other fields count entities.
   */
  public record Erased(int mailboxes, int filesDeleted, int sharedFilesPreserved,
      int messagesErased, int linksDeleted) {}
}
