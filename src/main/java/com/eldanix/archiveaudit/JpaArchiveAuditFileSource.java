/*
 * Lists the attachments an audit covers and loads their bytes for inspection. With no folder, the
 * parent ids are the workspace id plus every non-deleted folder whose root is that workspace. With
 * a folder, it must be non-deleted and have the workspace as its root or parent, and its
 * descendants are then gathered breadth-first in batches of 128. Attachments are fetched by parent
 * id in chunks of BATCH, and the result is capped at maxFiles.
 */
package com.eldanix.archiveaudit;

import com.eldanix.model.Attachment;
import com.eldanix.model.Folder;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.FolderRepository;
import com.eldanix.service.AttachmentService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/** Enumerates active files in folders owned by the selected space. */
@Component
public class JpaArchiveAuditFileSource implements ArchiveAuditFileSource {
  /**
   * Number of parent ids sent in each attachment query.
   */
  private static final int BATCH = 500;
  private final FolderRepository folders;
  private final AttachmentRepository attachments;
  private final AttachmentService content;
  private final int maxFiles;

  public JpaArchiveAuditFileSource(
      FolderRepository folders,
      AttachmentRepository attachments,
      AttachmentService content,
      @Value("${layers.archive-audit.max-files:100000}") int maxFiles) {
    this.folders = folders;
    this.attachments = attachments;
    this.content = content;
    this.maxFiles = Math.max(1, maxFiles);
  }

  @Override
  public List<AuditFile> list(UUID workspaceId, UUID folderId) {
    Set<UUID> parentIds = new LinkedHashSet<>();
    if (folderId == null) {
      // The workspace id itself acts as a parent id, so files stored directly under it are
      // included.
      parentIds.add(workspaceId);
      folders.findByRootIdAndDeletedFalse(workspaceId).stream()
          .map(Folder::getId)
          .filter(Objects::nonNull)
          .forEach(parentIds::add);
    } else {
      Folder root = folders.findById(folderId)
          .filter(folder -> !folder.isDeleted())
          .orElseThrow(NoSuchElementException::new);
      // A missing or deleted folder has already thrown NoSuchElementException; a folder from
      // another workspace throws IllegalArgumentException here.
      if (!workspaceId.equals(root.getRootId())
          && !workspaceId.equals(root.getParentId())) {
        throw new IllegalArgumentException(
            "Папка не принадлежит выбранному пространству");
      }
      Deque<UUID> queue = new ArrayDeque<>();
      parentIds.add(folderId);
      queue.add(folderId);
      // The set skips folders already seen, so a cycle cannot loop forever. The walk stops once
      // more than 50,000 folders are collected, and any folders left queued then cause an
      // exception.
      while (!queue.isEmpty() && parentIds.size() <= 50_000) {
        List<UUID> batch = new ArrayList<>(128);
        while (!queue.isEmpty() && batch.size() < 128) batch.add(queue.removeFirst());
        for (Folder child : folders.findByParentIdInAndDeletedFalse(batch)) {
          if (child.getId() != null && parentIds.add(child.getId())) queue.addLast(child.getId());
        }
      }
      if (!queue.isEmpty()) throw new IllegalStateException("Слишком глубокое дерево папок");
    }
    List<AuditFile> result = new ArrayList<>();
    List<UUID> parents = List.copyOf(parentIds);
    for (int from = 0; from < parents.size(); from += BATCH) {
      List<UUID> batch = parents.subList(from, Math.min(parents.size(), from + BATCH));
      for (Attachment attachment :
          attachments.findByParentIdInAndDeletedFalse(batch)) {
        // Exactly maxFiles attachments pass; with the default 100000, the 100,001st throws.
        if (result.size() >= maxFiles) {
          throw new IllegalStateException(
              "В области больше " + maxFiles
                  + " файлов: проверьте папки по частям");
        }
        result.add(new AuditFile(attachment.getId(),
            attachment.getOriginalFileName() == null
                ? attachment.getFileName() : attachment.getOriginalFileName(),
            attachment.getFileSize(), attachment.getScanState(),
            attachment.getScanEngine()));
      }
    }
    return result;
  }

  @Override
  public Optional<byte[]> content(UUID attachmentId) throws Exception {
    try {
      // A ResponseStatusException becomes an empty result, which the service turns into an
      // "unknown" row.
      return content.loadAttachmentContentIncludingDeleted(attachmentId, false);
    } catch (ResponseStatusException gone) {
      return Optional.empty();
    }
  }
}
