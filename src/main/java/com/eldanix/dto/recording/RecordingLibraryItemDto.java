package com.eldanix.dto.recording;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A recording shown in the workspace's recording library.
 */
public record RecordingLibraryItemDto(
        UUID id,
        UUID videoId,
        String title,
        UUID roomId,
        String roomType,
        String location,
        Date startedAt,
        Date endedAt,
        Long durationSec,
        Long fileSizeBytes,
        RecordingLibraryPersonDto recordedBy,
        List<RecordingLibraryPersonDto> participants,
        String summaryState,
        UUID summaryPageId,
        String analysisStatus,
        UUID shareAttachmentId
) {}
