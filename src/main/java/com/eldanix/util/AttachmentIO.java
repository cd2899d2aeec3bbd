/*
 * Gives callers a filesystem path to an attachment's original bytes. LOCAL attachments resolve
 * directly to their stored file. Any other storage type is fetched through ContentStorageService
 * and written to a new temp file in the supplied directory.
 */
package com.eldanix.util;

import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.service.ContentStorageService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AttachmentIO {

    private final ContentStorageService storage;

    /** Возвращает локально доступный Path к оригиналу (для LOCAL — путь в хранилище; для S3 — tmp-копия). */
    public Path resolveToLocal(Attachment att, Path tmpDir) throws IOException {
        // The returned path is the stored file itself, not a copy; only the other branch yields a
        // fresh file.
        if (att.getStorageType() == FileStorageType.LOCAL) {
            return Path.of(att.getStoragePath(), att.getFileName());
        }
        String ext = getExt(att.getOriginalFileName());
        // The temp name keeps the original extension, e.g. "clip.MOV" gives ".MOV", and falls back
        // to ".bin" when there is no dot.
        Path tmp = Files.createTempFile(tmpDir, "orig-", ext != null ? ext : ".bin");
        // A missing object and a write failure both surface as RuntimeException, since the lambda
        // cannot throw the checked IOException.
        storage.loadFileBytes(att.getFileName()).ifPresentOrElse(bytes -> {
            try {
                Files.write(tmp, bytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, () -> {
            throw new RuntimeException("Original not found in S3: " + att.getFileName());
        });
        return tmp;
    }

    private static String getExt(String name) {
        if (name == null) {
            return null;
        }
            // Uses the last dot and keeps it, so "a.tar.gz" yields ".gz".
            int p = name.lastIndexOf('.');
            return p >= 0 ? name.substring(p) : null;
    }
}
