/*
 * Accepts an attachment's bytes in Content-Range chunks and turns them into its stored content.
 * Each chunk is appended to a per-attachment staging file, and that file's size is the upload
 * offset, so a retry or a status query resumes from whatever is already on disk. appendChunk and
 * discardUpload serialize on one monitor per attachment, taken from the locks map. When the staged
 * size reaches the expected total, complete moves the file into the storage base directory, saves
 * the attachment, records an UPDATE change and schedules a scan after commit. status derives the
 * reported state from the attachment and the staging file.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.dto.AttachmentContentStatusDTO;
import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.scan.AttachmentScanService;
import com.eldanix.util.ContentRange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resumable upload of an attachment's content in Content-Range chunks (after
 * {@code POST /v1/attachments/init}). Received bytes are staged in a ".part" file under the local
 * file storage; when the last byte arrives the staged file becomes the attachment's content, the
 * change is logged for sync and the antivirus scan is scheduled.
 */
@Service
@RequiredArgsConstructor
public class AttachmentContentSyncService {

    /**
     * Directory under the storage base that holds the .part files. stagingPath resolves the base
     * the same way complete does, so staged and final files share one base directory.
     */
    private static final String STAGING_DIR = ".chunk-uploads";

    private final AttachmentRepository attachmentRepository;
    private final AttachmentService attachmentService;
    private final ContentStorageService contentStorageService;
    private final ChangeLogService changeLogService;
    private final AttachmentScanService attachmentScanService;
    private final ExternalConfig externalConfig;

    /** One lock per attachment so concurrent chunks of the same upload do not interleave. */
    private final ConcurrentHashMap<UUID, Object> locks = new ConcurrentHashMap<>();

    /**
     * Takes no lock, so it can run while a chunk is being written and report the bytes appended so
     * far.
     */
    public AttachmentContentStatusDTO getStatus(UUID attachmentId) throws IOException {
        return status(find(attachmentId));
    }

    /**
     * Appends one chunk. A chunk that does not start at the current offset is not written; the
     * status then carries expectedOffset.
     */
    @Transactional
    public AttachmentContentStatusDTO appendChunk(UUID attachmentId, ContentRange range, InputStream in,
                                                  UUID userId, UUID deviceId) throws IOException {
        // While the entry is present, computeIfAbsent hands every concurrent caller for the same
        // id the same monitor.
        Object lock = locks.computeIfAbsent(attachmentId, k -> new Object());
        synchronized (lock) {
            // complete and discardUpload remove the map entry. A thread that was already waiting
            // on the removed monitor would otherwise run beside one holding a newer monitor, so it
            // starts over and picks up the current one.
            if (locks.get(attachmentId) != lock) {
                return appendChunk(attachmentId, range, in, userId, deviceId);
            }
            Attachment att = find(attachmentId);
            // A deleted attachment, or one whose content is already stored, takes no more bytes.
            // The caller only gets the status back, so a repeated last chunk does nothing.
            if (att.isDeleted() || attachmentService.isContentAvailable(att)) {
                return status(att);
            }
            // The size recorded on the attachment wins, and the client's Content-Range total is
            // used only when that size is zero or negative. Example: with fileSize 1000 and a
            // header total of 2000, total is 1000.
            long total = att.getFileSize() > 0 ? att.getFileSize() : range.total();
            Path part = stagingPath(attachmentId);
            // The staged file's length is the offset of the next expected byte; progress is kept
            // nowhere else.
            long current = Files.exists(part) ? Files.size(part) : 0L;
            // Out-of-order or repeated chunks are not written. Example: with 500 bytes staged, a
            // chunk starting at 400 or 600 returns expectedOffset 500 and leaves the file
            // unchanged.
            if (range.start() != current) {
                AttachmentContentStatusDTO status = status(att);
                status.setExpectedOffset(current);
                status.setMessage("Chunk must start at offset " + current);
                return status;
            }
            // Clamps the write to what the total still needs. Example: total 1000, current 900 and
            // range 900-1099 write 100 bytes, so the file never grows past total.
            long length = Math.min(range.end() - range.start() + 1, total - current);
            Files.createDirectories(part.getParent());
            // Checks room only for this chunk's bytes, and does so before anything is appended.
            contentStorageService.assertLocalDiskHasSpace(part.getParent(), length, "appendChunk");
            try (OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                byte[] buffer = new byte[64 * 1024];
                long left = length;
                int n;
                // Reads at most left bytes, so data beyond the declared range stays in the stream.
                // If the stream ends early, the short chunk stays appended and the offset moves by
                // what actually arrived.
                while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
            // Completion runs inside the same lock and transaction as the final append.
            if (Files.size(part) >= total) {
                complete(att, part, userId, deviceId);
            }
            // complete changed att in place, so this status reflects the moved file and the new
            // storage fields.
            return status(att);
        }
    }

    /** Throws away the staged bytes of an unfinished upload. */
    public void discardUpload(UUID attachmentId) throws IOException {
        // The lookup comes first, so an unknown id throws NoSuchElementException before any lock
        // entry is created.
        find(attachmentId);
        Object lock = locks.computeIfAbsent(attachmentId, k -> new Object());
        synchronized (lock) {
            // Retries on the current monitor if the entry was replaced while this thread waited,
            // for the same reason as in appendChunk.
            if (locks.get(attachmentId) != lock) {
                discardUpload(attachmentId);
                return;
            }
            Files.deleteIfExists(stagingPath(attachmentId));
            // Removing the entry means the next upload for this id starts with a fresh monitor.
            locks.remove(attachmentId);
        }
    }

    /** Moves the staged file into storage and points the attachment at it. */
    private void complete(Attachment att, Path part, UUID userId, UUID deviceId) throws IOException {
        Path baseDir = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
        // The stored name is a fresh UUID; only the extension comes from the original file name.
        Path target = baseDir.resolve(UUID.randomUUID() + attachmentService.getExtension(att.getOriginalFileName()));
        // The .part file is moved, not copied, so after this step status finds no staged bytes.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);

        att.setFileName(target.getFileName().toString());
        att.setStoragePath(baseDir.toString());
        att.setStorageType(FileStorageType.LOCAL);
        // The size is re-read from the moved file and replaces the earlier recorded or
        // client-declared total.
        att.setFileSize(Files.size(target));
        att.setUpdatedAt(new Date());
        // The scan is marked pending before saveAndFlush, so the pending state is saved together
        // with the new content fields.
        attachmentScanService.markPending(att);
        // saveAndFlush writes the row now. The returned entity's version is what both the change
        // log and the scan receive.
        Attachment saved = attachmentRepository.saveAndFlush(att);
        changeLogService.logChange(saved, userId, deviceId, "UPDATE", saved.getVersion());
        // The scan is scheduled to run after the transaction commits. It gets the whole file read
        // into memory, and version 0 when the saved version is null.
        attachmentScanService.scheduleAfterCommit(saved.getId(), null, userId,
                saved.getVersion() == null ? 0L : saved.getVersion(),
                Files.readAllBytes(target), saved.getOriginalFileName());
        // Completion ends the upload, so its monitor leaves the map; threads waiting on it retry
        // with a new one.
        locks.remove(att.getId());
    }

    private AttachmentContentStatusDTO status(Attachment att) throws IOException {
        UUID id = att.getId();
        // A negative recorded size is reported as 0.
        long total = Math.max(0L, att.getFileSize());
        if (att.isDeleted()) {
            return new AttachmentContentStatusDTO(id, AttachmentContentStatusDTO.State.DELETED,
                    total, 0L, 0L, false, null, null, "Attachment is deleted");
        }
        if (attachmentService.isContentAvailable(att)) {
            return new AttachmentContentStatusDTO(id, AttachmentContentStatusDTO.State.COMPLETE,
                    total, total, total, true, 100, null, null);
        }
        Path part = stagingPath(id);
        // With no content and no staged file, the upload has either not started or been discarded.
        if (!Files.exists(part)) {
            return AttachmentContentStatusDTO.missing(id, total);
        }
        long uploaded = Files.size(part);
        // The percentage uses integer division capped at 100: 250 of 1000 bytes gives 25. With no
        // known total it is null.
        Integer percent = total > 0 ? (int) Math.min(100L, uploaded * 100L / total) : null;
        return new AttachmentContentStatusDTO(id, AttachmentContentStatusDTO.State.UPLOADING,
                total, uploaded, uploaded, false, percent, null, null);
    }

    private Attachment find(UUID attachmentId) {
        // An unknown id surfaces as NoSuchElementException in every public method here.
        return attachmentRepository.findById(attachmentId)
                .orElseThrow(() -> new NoSuchElementException("Attachment not found: " + attachmentId));
    }

    private Path stagingPath(UUID attachmentId) {
        // One .part file per attachment id, inside .chunk-uploads under the absolute, normalized
        // storage base.
        return Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize()
                .resolve(STAGING_DIR).resolve(attachmentId + ".part");
    }
}
