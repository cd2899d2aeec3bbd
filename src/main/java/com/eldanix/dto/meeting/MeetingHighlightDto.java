/*
 * A highlight with a fixed millisecond range, a title, a kind and a finding id.
 */
package com.eldanix.dto.meeting;

import java.util.UUID;

public record MeetingHighlightDto(long startMs, long endMs, String title, String kind, UUID findingId) {}
