package com.eldanix.network.users;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Direction and status are plain strings, so callers must pass exactly the stored values.
 */
public interface NetworkUserCallRepository extends JpaRepository<NetworkUserCall, UUID> {

  Optional<NetworkUserCall> findByCallId(UUID callId);

  List<NetworkUserCall> findByOwnerUserIdAndDirectionOrderByCreatedAtDesc(UUID ownerUserId, String direction);

  /**
   * Every call of the owner, both directions, newest first.
   */
  List<NetworkUserCall> findByOwnerUserIdOrderByCreatedAtDesc(UUID ownerUserId);

  /** An owner's calls in one direction whose status is one of {@code statuses}, newest first. */
  List<NetworkUserCall> findByOwnerUserIdAndDirectionAndStatusInOrderByCreatedAtDesc(
      UUID ownerUserId, String direction, List<String> statuses);

  /** Calls of any owner in one direction, with one of {@code statuses}, whose deadline is before {@code expiresAt}. */
  List<NetworkUserCall> findByDirectionAndStatusInAndExpiresAtBefore(String direction, List<String> statuses, Date expiresAt);
}
