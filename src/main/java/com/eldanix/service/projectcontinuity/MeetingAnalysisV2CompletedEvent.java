package com.eldanix.service.projectcontinuity;

import java.util.Date;
import java.util.UUID;

// Событие о завершённом разборе встречи.
public record MeetingAnalysisV2CompletedEvent(
        UUID videoId,
        UUID recordingId,
        UUID analysisRunId,
        UUID transcriptRevisionId,
        UUID sourceAttachmentId,
        UUID actorId,
        int findingCount,
        boolean partial,
        Date occurredAt
) {
}
