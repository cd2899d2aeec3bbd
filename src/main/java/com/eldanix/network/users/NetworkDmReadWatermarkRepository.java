/*
 * Spring Data repository for DM read watermarks, keyed by room id.
 */
package com.eldanix.network.users;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NetworkDmReadWatermarkRepository extends JpaRepository<NetworkDmReadWatermark, UUID> {}
