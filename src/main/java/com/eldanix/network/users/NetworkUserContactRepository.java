package com.eldanix.network.users;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The triple lookup also returns soft-deleted rows. Because the unique index covers them,
 * re-adding a contact must revive that row rather than insert a new one.
 */
public interface NetworkUserContactRepository extends JpaRepository<NetworkUserContact, UUID> {

    /** Живые контакты владельца (мягко удалённые исключены), свежее выше. */
    List<NetworkUserContact> findByOwnerUserIdAndDeletedAtIsNullOrderByUpdatedAtDesc(UUID ownerUserId);

    /** Любая строка по тройке (находит и мягко удалённые). */
    Optional<NetworkUserContact> findByOwnerUserIdAndRemoteNodeIdAndRemoteUserRef(
            UUID ownerUserId, String remoteNodeId, String remoteUserRef);

    /** Контакт по id, только если он принадлежит владельцу. */
    Optional<NetworkUserContact> findByIdAndOwnerUserId(UUID id, UUID ownerUserId);
}
