package com.eldanix.network.users;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Messages with no extras row are simply absent from the result.
 */
public interface NetworkDmMessageExtRepository extends JpaRepository<NetworkDmMessageExt, UUID> {

  /** Hydrate all extras for a page of messages in one query (no N+1). */
  List<NetworkDmMessageExt> findByMessageIdIn(Collection<UUID> messageIds);
}
