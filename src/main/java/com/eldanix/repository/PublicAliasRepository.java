/*
 * Resolves public aliases by their value, optionally also by parent type or without regard to
 * case, and lists aliases by item or by workspace.
 */
package com.eldanix.repository;

import com.eldanix.model.PublicAlias;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PublicAliasRepository extends JpaRepository<PublicAlias, UUID> {
    /**
     * Returns an Optional, so if more than one non-deleted row had this value, Spring Data throws
     * instead of picking one.
     */
    Optional<PublicAlias> findByAliasValueAndDeletedFalse(String aliasValue);
    Optional<PublicAlias> findByAliasValueAndParentTypeValueAndDeletedFalse(
            String aliasValue,
            Integer parentTypeValue
    );

    /**
     * Matches the value without regard to letter case.
     */
    Optional<PublicAlias> findByAliasValueIgnoreCaseAndDeletedFalse(String aliasValue);

    List<PublicAlias> findByItemIdAndDeletedFalse(UUID itemId);

    List<PublicAlias> findByWorkspaceIdInAndParentTypeValueAndDeletedFalse(
            Collection<UUID> workspaceIds,
            Integer parentTypeValue
    );

    /**
     * Includes deleted aliases, unlike the finder below.
     */
    List<PublicAlias> findByWorkspaceId(UUID workspaceId);

    /**
     * Список активных алиасов по воркспейсу.
     */
    List<PublicAlias> findByWorkspaceIdAndDeletedFalse(UUID workspaceId);
}
