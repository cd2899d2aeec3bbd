/*
 * One page of library items, with a nextCursor string and a hasMore flag.
 */
package com.eldanix.dto.recording;

import java.util.List;

public record RecordingLibraryPageDto(
        List<RecordingLibraryItemDto> items,
        String nextCursor,
        boolean hasMore
) {}
