/*
 * Spring Data JPA access to signing-key rows, whose primary key is the string key id.
 */
package com.eldanix.passport;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PassportSigningKeyRepository extends JpaRepository<PassportSigningKey, String> {

    /**
     * Derived query returning only active keys, meaning retiredAt is null, for one node and
     * algorithm.
     */
    List<PassportSigningKey> findByNodeIdAndAlgorithmAndRetiredAtIsNull(String nodeId, String algorithm);
}
