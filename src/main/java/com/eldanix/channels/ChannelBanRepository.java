/*
 * Spring Data JPA repository for bans, keyed by the room-and-user Key.
 */
package com.eldanix.channels;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChannelBanRepository extends JpaRepository<ChannelBan, ChannelBan.Key> {}
