/*
 * Streams a user's account export as one ZIP, written straight to the caller's stream within a
 * read-only transaction. JSON entries come first: the profile, received mail, authored chat
 * messages and a manifest of every owned file, deleted ones included. Raw bytes follow for each
 * owned file that is not deleted and whose content loads. Each entity becomes an insertion-ordered
 * map, so the JSON keys appear in the order they are put.
 */
package com.eldanix.accountretention;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.User;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.service.AttachmentService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Builds a self-contained account export: one ZIP, without nested archives. */
@Service
@Profile("server")
public class AccountRetentionExportService {
  private final ObjectMapper mapper;
  private final AttachmentRepository attachments;
  private final AttachmentService attachmentService;
  private final MailboxMessageRepository mail;
  private final LiveKitChatMessageRepository messages;

  public AccountRetentionExportService(
      ObjectMapper mapper,
      AttachmentRepository attachments,
      AttachmentService attachmentService,
      MailboxMessageRepository mail,
      LiveKitChatMessageRepository messages) {
    this.mapper = mapper;
    this.attachments = attachments;
    this.attachmentService = attachmentService;
    this.mail = mail;
    this.messages = messages;
  }

  @Transactional(readOnly = true)
  public void write(User user, OutputStream output) throws IOException {
    // Closing the ZipOutputStream at the end of the block writes the archive's central directory
    // and also closes the caller's output stream.
    try (ZipOutputStream zip = new ZipOutputStream(output)) {
      writeJson(zip, "profile.json", profile(user));
      // map(this::mail) resolves to the MailboxMessage overload, which turns each message into a
      // map.
      writeJson(zip, "mail/messages.json",
          mail(user.getId()).stream().map(this::mail).toList());
      writeJson(zip, "communication/messages.json",
          messages.findBySenderIdOrderByCreatedAtAsc(user.getId()).stream()
              .map(this::message).toList());
      List<Attachment> owned = attachments.findByOwnerId(user.getId());
      writeJson(zip, "drive/manifest.json", owned.stream().map(this::attachment).toList());
      // Files that are deleted, or whose content comes back empty, appear in the manifest but get
      // no content entry.
      for (Attachment file : owned) {
        if (file.isDeleted()) {
          continue;
        }
        byte[] bytes = attachmentService.loadAttachmentContent(file.getId()).orElse(null);
        if (bytes == null) {
          continue;
        }
        // The original name is preferred, with the stored file name as fallback, while the
        // manifest lists only the original name, which may be null. The attachment id prefix keeps
        // two files with the same cleaned name from colliding.
        String name = safe(file.getOriginalFileName() == null
            ? file.getFileName() : file.getOriginalFileName());
        zip.putNextEntry(new ZipEntry("drive/files/" + file.getId() + "-" + name));
        zip.write(bytes);
        zip.closeEntry();
      }
    }
  }

  private List<MailboxMessage> mail(UUID userId) {
    return mail.findByUserIdOrderByReceivedAtAsc(userId);
  }

  private Map<String, Object> profile(User user) {
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("id", user.getId());
    value.put("email", user.getEmail());
    value.put("name", user.getName());
    value.put("displayName", user.getDisplayName());
    value.put("firstName", user.getFirstName());
    value.put("lastName", user.getLastName());
    value.put("nickname", user.getNickname());
    value.put("accessEndedAt", user.getAccessEndedAt());
    value.put("exportUntil", user.getExportUntil());
    return value;
  }

  private Map<String, Object> mail(MailboxMessage message) {
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("id", message.getId());
    value.put("accountId", message.getAccountId());
    value.put("folder", message.getFolderName());
    value.put("subject", message.getSubject());
    value.put("sender", message.getSenderJson());
    value.put("recipients", message.getRecipientsJson());
    value.put("to", message.getToJson());
    value.put("cc", message.getCcJson());
    value.put("receivedAt", message.getReceivedAt());
    value.put("sentAt", message.getSentAt());
    value.put("text", message.getTextBody());
    value.put("html", message.getHtmlBody());
    return value;
  }

  private Map<String, Object> message(LiveKitChatMessage message) {
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("id", message.getId());
    value.put("roomId", message.getRoomId());
    value.put("createdAt", message.getCreatedAt());
    value.put("message", message.getMessage());
    value.put("attachmentIds", message.getAttachmentIds());
    value.put("deleted", message.isDeleted());
    return value;
  }

  private Map<String, Object> attachment(Attachment file) {
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("id", file.getId());
    value.put("name", file.getOriginalFileName());
    value.put("contentType", file.getContentType());
    value.put("size", file.getFileSize());
    value.put("parentType", file.getParentType());
    value.put("parentId", file.getParentId());
    value.put("createdAt", file.getCreatedAt());
    value.put("deleted", file.isDeleted());
    return value;
  }

  /**
   * Each value is serialized whole into memory and then written as a single entry.
   */
  private void writeJson(ZipOutputStream zip, String name, Object value) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(mapper.writeValueAsBytes(value));
    zip.closeEntry();
  }

  /**
   * Null or blank becomes "file". Every character other than a letter, digit, dot, underscore,
   * space or hyphen becomes an underscore, and names over 120 characters keep their last 120,
   * which keeps the extension. For example "a/b:c.txt" becomes "a_b_c.txt", and because the slash
   * is replaced, the name adds no directory level to the entry path.
   */
  private static String safe(String value) {
    if (value == null || value.isBlank()) {
      return "file";
    }
    String cleaned = value.replaceAll("[^\\p{L}\\p{N}._ -]", "_");
    return cleaned.length() > 120 ? cleaned.substring(cleaned.length() - 120) : cleaned;
  }
}
