/*
 * Fetches the TOTP settings record linked to a workspace item, if one exists.
 */
package com.eldanix.repository;

import com.eldanix.model.TotpAuth;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TotpAuthRepository extends JpaRepository<TotpAuth, UUID> {
    Optional<TotpAuth> findByWorkspaceItemId(UUID workspaceItemId);
}
