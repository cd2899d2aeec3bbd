/*
 * Spring Data derives both queries from their method names.
 */
package com.eldanix.carddav;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CardDavAccountRepository extends JpaRepository<CardDavAccount, UUID> {

    /**
     * Active candidates checked during Basic authentication.
     */
    List<CardDavAccount> findByUserIdAndRevokedAtIsNull(UUID userId);

    /**
     * Feeds the device list, newest first.
     */
    List<CardDavAccount> findByUserIdOrderByCreatedAtDesc(UUID userId);

}
