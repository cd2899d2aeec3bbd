package com.eldanix.recordingpolicy;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * One row per room with an explicitly chosen recording policy, keyed by the room.
 */
public interface RoomRecordingPolicyRepository extends JpaRepository<RoomRecordingPolicy, UUID> {}
