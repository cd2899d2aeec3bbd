/*
 * Spring Data repository for MeetingSummary rows, keyed by the video UUID.
 */
package com.eldanix.meeting.summary;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingSummaryRepository extends JpaRepository<MeetingSummary, UUID> {
}
