/*
 * Holds an upload-progress snapshot for one attachment's content, with a factory for content not
 * yet uploaded.
 */
package com.eldanix.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttachmentContentStatusDTO {
    public enum State { MISSING, UPLOADING, COMPLETE, DELETED }

    private UUID attachmentId;
    private State state;
    private long totalBytes;
    private long uploadedBytes;
    private long nextOffset;
    private boolean completed;
    private Integer percent;         // null si el tamaño total es desconocido
    private Long expectedOffset;
    private String message;

    /**
     * Builds a MISSING status with zero bytes uploaded; percent starts at 0 only when total is
     * positive (total 0 gives null), and expectedOffset and message stay null.
     */
    public static AttachmentContentStatusDTO missing(UUID id, long total) {
        return new AttachmentContentStatusDTO(
                id, State.MISSING, total, 0L, 0L, false, total > 0 ? 0 : null, null, null
        );
    }
}
