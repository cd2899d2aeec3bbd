/*
 * Merges a server list of attachments for one parent into the local attachment cache and returns
 * the rows to show. mergeRemoteList parses the body and applies each remote item through the
 * change applier. It skips that step when the change log holds an unsynced change for the id, and
 * keeps the item's position instead. It then walks the local rows to fill those positions, keep
 * local rows that are still pending, and tombstone the rest that the server list left out. Only
 * parent types that normalize to PROJECTTASK use this path; any other type gets an empty result.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.download.DesktopDownloadPolicyService;
import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.repository.ChangeLogRepository;
import com.eldanix.service.AttachmentService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopRemoteFirstAttachmentReadService {

  static final String BY_PARENT_PATH = "/v1/attachments/by-parent";

  /**
   * Parent types are compared after removing underscores and hyphens and upper-casing, so
   * "project_task" and "Project-Task" both match.
   */
  private static final Set<String> REMOTE_FIRST_PARENT_TYPES = Set.of("PROJECTTASK");

  /**
   * Whitelist of keys copied into a change payload, from a remote item or from a converted local
   * row; any other key is dropped.
   */
  private static final List<String> SYNC_FIELDS = List.of(
      "id", "originalFileName", "contentType", "fileSize",
      "storageType", "storagePath", "fileName",
      "parentType", "parentId", "ownerId",
      "deleted", "version", "createdAt", "updatedAt", "deletedAt"
  );

  private final AttachmentService attachmentService;
  private final ChangeLogRepository changeLogRepository;
  private final RemoteChangeApplier remoteChangeApplier;
  private final DesktopDownloadPolicyService downloadPolicyService;
  private final ObjectMapper objectMapper;
  private final LoggingService loggingService;

  public DesktopRemoteFirstAttachmentReadService(
      AttachmentService attachmentService,
      ChangeLogRepository changeLogRepository,
      RemoteChangeApplier remoteChangeApplier,
      DesktopDownloadPolicyService downloadPolicyService,
      ObjectMapper objectMapper,
      LoggingService loggingService
  ) {
    this.attachmentService = attachmentService;
    this.changeLogRepository = changeLogRepository;
    this.remoteChangeApplier = remoteChangeApplier;
    this.downloadPolicyService = downloadPolicyService;
    this.objectMapper = objectMapper;
    this.loggingService = loggingService;
  }

  /**
   * Returns false for null or blank input; for example " project-task " loses its hyphen, is
   * trimmed and upper-cased to "PROJECTTASK", and matches.
   */
  public static boolean isRemoteFirstParentType(String parentType) {
    if (parentType == null || parentType.isBlank()) {
      return false;
    }
    String canonical = parentType.replace("_", "").replace("-", "")
        .trim().toUpperCase(Locale.ROOT);
    return REMOTE_FIRST_PARENT_TYPES.contains(canonical);
  }

  /**
   * Merge a remote by-parent response into the local attachment cache for
   * {@code parentId}. Returns the visible (non-deleted) items. Returns empty
   * when the input cannot be applied (missing user or body, non-remote-first
   * parent type, invalid parent id or unparseable body).
   */
  public Optional<List<Map<String, Object>>> mergeRemoteList(
      String serverUrl,
      UUID userId,
      UUID deviceId,
      String parentIdRaw,
      String parentType,
      byte[] remoteBody
  ) {
    if (userId == null || remoteBody == null || !isRemoteFirstParentType(parentType)) {
      return Optional.empty();
    }
    UUID parentId;
    List<Map<String, Object>> remoteItems;
    try {
      parentId = UUID.fromString(parentIdRaw);
      remoteItems = objectMapper.readValue(remoteBody, new TypeReference<List<Map<String, Object>>>() {});
    } catch (Exception e) {
      return Optional.empty();
    }
    if (remoteItems == null) {
      return Optional.empty();
    }
    // merged keeps the server order; a null stands in for an item whose local copy wins, and is
    // later replaced or removed.
    List<Map<String, Object>> merged = new ArrayList<>();
    Map<UUID, Integer> pendingPositions = new LinkedHashMap<>();
    Set<UUID> remoteIds = new LinkedHashSet<>();
    for (Map<String, Object> item : remoteItems) {
      // Items with a missing or unparseable id, or with a parentId naming another parent, are
      // skipped; an item with no parentId at all is accepted as belonging here.
      UUID attachmentId = uuidOf(item == null ? null : item.get("id"));
      if (attachmentId == null || !belongsToParent(item, parentId)) {
        continue;
      }
      // remoteIds also holds deleted and pending items, so none of them is tombstoned again in the
      // local pass below.
      remoteIds.add(attachmentId);
      // Only a real Boolean true counts as deleted; a string "true" is treated as not deleted.
      boolean remoteDeleted = Boolean.TRUE.equals(item.get("deleted"));
      if (hasPendingLocalChange(attachmentId)) {
        // Reserve the slot; it is filled with the unsynced local row below.
        pendingPositions.put(attachmentId, merged.size());
        merged.add(null);
        continue;
      }
      applyRemoteItem(serverUrl, userId, deviceId, parentId, parentType, attachmentId, item, remoteDeleted);
      // Remote deletions are applied to the cache but left out of the returned list.
      if (!remoteDeleted) {
        merged.add(item);
      }
    }
    // Local cache rows missing from the remote list with no pending local
    // change are treated as remote deletions and tombstoned locally.
    List<Attachment> local = attachmentService.listByParentVisibleToUser(parentId, parentType, userId);
    for (Attachment attachment : local) {
      UUID attachmentId = attachment.getId();
      if (attachmentId == null) {
        continue;
      }
      // Example: a server list of A, B and C where B is pending gives merged = [A, null, C], and
      // the local B then fills index 1.
      if (pendingPositions.containsKey(attachmentId)) {
        merged.set(pendingPositions.get(attachmentId), toResponseItem(attachment));
        continue;
      }
      if (remoteIds.contains(attachmentId)) {
        continue;
      }
      // A local row the server does not list but which has an unsynced change, such as one created
      // offline, is appended after the server items.
      if (hasPendingLocalChange(attachmentId)) {
        merged.add(toResponseItem(attachment));
        continue;
      }
      markDeletedLocally(userId, deviceId, attachment);
    }
    // Removes reserved slots whose pending row was not among the visible local rows.
    merged.removeIf(item -> item == null);
    return Optional.of(merged);
  }

  private void applyRemoteItem(
      String serverUrl,
      UUID userId,
      UUID deviceId,
      UUID parentId,
      String parentType,
      UUID attachmentId,
      Map<String, Object> item,
      boolean remoteDeleted
  ) {
    // The version may arrive as a number or a string; an unparseable value becomes null and is
    // compared and sent as null.
    Long remoteVersion = longOf(item.get("version"));
    Attachment existing = attachmentService.findAttachmentById(attachmentId).orElse(null);
    // Nothing is written when the cached row already has the same version and deleted flag, or
    // when a deletion targets a row that was never cached.
    if (existing != null
        && Objects.equals(existing.getVersion(), remoteVersion)
        && existing.isDeleted() == remoteDeleted) {
      return;
    }
    if (existing == null && remoteDeleted) {
      return;
    }
    try {
      Map<String, Object> data = new LinkedHashMap<>();
      for (String field : SYNC_FIELDS) {
        if (item.containsKey(field)) {
          data.put(field, item.get(field));
        }
      }
      // The request's parent is used only when the item omits its own; parentType is upper-cased
      // here but keeps its underscores and hyphens.
      data.putIfAbsent("parentId", parentId.toString());
      data.putIfAbsent("parentType", parentType.trim().toUpperCase(Locale.ROOT));
      remoteChangeApplier.apply(change(
          remoteDeleted ? "DELETE" : "UPDATE",
          attachmentId,
          userId,
          deviceId,
          objectMapper.writeValueAsString(data),
          remoteVersion));
      if (!remoteDeleted) {
        downloadPolicyService.onAttachmentChangedFromSync(serverUrl, attachmentId, stringOf(item.get("fileName")));
      }
    } catch (Exception e) {
      // Failures are logged per item, so one bad item does not stop the rest of the merge.
      this.loggingService.logException(e);
    }
  }

  /**
   * Tombstones a cached row from its own data, with a version one above the local one; a null
   * version counts as 0, so the DELETE carries version 1.
   */
  private void markDeletedLocally(UUID userId, UUID deviceId, Attachment attachment) {
    try {
      long currentVersion = attachment.getVersion() == null ? 0L : attachment.getVersion();
      Map<String, Object> data = new LinkedHashMap<>(toResponseItem(attachment));
      data.keySet().retainAll(SYNC_FIELDS);
      data.put("deleted", true);
      remoteChangeApplier.apply(change(
          "DELETE",
          attachment.getId(),
          userId,
          deviceId,
          objectMapper.writeValueAsString(data),
          currentVersion + 1L));
    } catch (Exception e) {
      this.loggingService.logException(e);
    }
  }

  /**
   * Pending means the change log has an entry for this id that is neither synced nor local-only.
   */
  private boolean hasPendingLocalChange(UUID attachmentId) {
    try {
      return changeLogRepository.existsByEntityIdAndSyncedFalseAndLocalOnlyFalse(attachmentId);
    } catch (Exception e) {
      // If the change log cannot be inspected, treat the change as pending so
      // local state is never silently dropped.
      return true;
    }
  }

  private Map<String, Object> toResponseItem(Attachment attachment) {
    return objectMapper.convertValue(attachment, new TypeReference<Map<String, Object>>() {});
  }

  /**
   * Builds an ATTACHMENT change entry stamped with the current wall-clock time in milliseconds.
   */
  private static ChangeLogEntryDTO change(
      String operation,
      UUID attachmentId,
      UUID userId,
      UUID deviceId,
      String data,
      Long version
  ) {
    ChangeLogEntryDTO change = new ChangeLogEntryDTO();
    change.setEntityType("ATTACHMENT");
    change.setEntityId(attachmentId);
    change.setUserId(userId);
    change.setDeviceId(deviceId);
    change.setOperation(operation);
    change.setTimestamp(System.currentTimeMillis());
    change.setData(data);
    change.setVersion(version);
    return change;
  }

  private static boolean belongsToParent(Map<String, Object> item, UUID parentId) {
    Object raw = item.get("parentId");
    return raw == null || parentId.equals(uuidOf(raw));
  }

  private static UUID uuidOf(Object raw) {
    if (raw == null) {
      return null;
    }
    try {
      return UUID.fromString(String.valueOf(raw));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A Number is converted directly, so decimals are truncated; any other value is parsed from its
   * string form.
   */
  private static Long longOf(Object raw) {
    if (raw instanceof Number number) {
      return number.longValue();
    }
    if (raw == null) {
      return null;
    }
    try {
      return Long.parseLong(String.valueOf(raw));
    } catch (Exception e) {
      return null;
    }
  }

  private static String stringOf(Object raw) {
    return raw == null ? null : String.valueOf(raw);
  }
}
