/*
 * Supplies the meeting short builder with a recording's or picture's bytes by asking
 * AttachmentService for the attachment's content stream and unwrapping it to its InputStream; a
 * null id, an empty result or any exception yields an empty Optional.
 */
package com.eldanix.service;

import java.io.InputStream;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Production wiring for {@link MeetingShortService}'s media access. Reads the
 * recording through {@link AttachmentService}.
 */
@Slf4j
@Component
public class MeetingShortMediaSource implements MeetingShortService.MediaSourceAccess {
    private final AttachmentService attachmentService;

    public MeetingShortMediaSource(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    @Override
    public Optional<InputStream> open(UUID sourceAttachmentId) {
        // A null id returns empty before the attachment service is called.
        if (sourceAttachmentId == null) {
            return Optional.empty();
        }
        // Any exception is caught and logged by type only, so callers see a failed open the same
        // as an absent attachment.
        try {
            return attachmentService
                    .openAttachmentContentStream(sourceAttachmentId, false)
                    .map(StreamedContent::stream);
        } catch (Exception e) {
            log.warn("Recording is unavailable for a meeting short. attachmentId={} errorType={}",
                    sourceAttachmentId, e.getClass().getSimpleName());
            return Optional.empty();
        }
    }
}
