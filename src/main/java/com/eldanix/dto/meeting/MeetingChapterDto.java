/*
 * A titled chapter with an index, a millisecond start and end, and a source.
 */
package com.eldanix.dto.meeting;

import java.util.UUID;

public record MeetingChapterDto(
        UUID id,
        int index,
        String title,
        long startMs,
        long endMs,
        String source
) {}
