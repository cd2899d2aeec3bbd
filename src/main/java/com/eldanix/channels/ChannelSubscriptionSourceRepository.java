/*
 * Spring Data JPA repository for ChannelSubscriptionSource rows, keyed by their composite Key.
 */
package com.eldanix.channels;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChannelSubscriptionSourceRepository extends JpaRepository<ChannelSubscriptionSource, ChannelSubscriptionSource.Key> {

}
