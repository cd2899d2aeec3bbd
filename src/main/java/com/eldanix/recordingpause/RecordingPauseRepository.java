/*
 * Spring Data JPA repository for RecordingPause rows, keyed by room id.
 */
package com.eldanix.recordingpause;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RecordingPauseRepository extends JpaRepository<RecordingPause, UUID> {}
