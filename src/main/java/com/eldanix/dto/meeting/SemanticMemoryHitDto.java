/*
 * One hit: the video, attachment, segment, revision and workspace ids it comes from, plus its
 * millisecond range, speaker, snippet and double score.
 */
package com.eldanix.dto.meeting;

import java.util.UUID;

public record SemanticMemoryHitDto(
        UUID videoId,
        UUID sourceAttachmentId,
        UUID segmentId,
        UUID revisionId,
        UUID workspaceId,
        long startMs,
        long endMs,
        String speakerName,
        String snippet,
        double score
) {}
