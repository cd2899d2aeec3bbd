package com.eldanix.repository;

import com.eldanix.model.InviteLinkStatus;
import com.eldanix.model.WorkspaceInviteLink;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface WorkspaceInviteLinkRepository extends JpaRepository<WorkspaceInviteLink, UUID> {
    /**
     * Unlocked read, so two transactions may both see the same state. Changes to the link go
     * through findByTokenForUpdate.
     */
    Optional<WorkspaceInviteLink> findByToken(String token);

    /**
     * То же, что {@link #findByToken}, но с пессимистической блокировкой на запись
     * (SELECT FOR UPDATE): конкурентные транзакции, меняющие ту же ссылку,
     * сериализуются — вторая ждёт завершения первой и читает уже обновлённое состояние.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select l from WorkspaceInviteLink l where l.token = :token")
    Optional<WorkspaceInviteLink> findByTokenForUpdate(@Param("token") String token);

    /**
     * Returns every link of the workspace regardless of status, newest first.
     */
    List<WorkspaceInviteLink> findByWorkspaceIdOrderByCreatedAtDesc(UUID workspaceId);

    List<WorkspaceInviteLink> findByWorkspaceIdAndStatusOrderByCreatedAtDesc(
            UUID workspaceId, InviteLinkStatus status);

    /**
     * Same filter as the previous finder, but the row order is not guaranteed.
     */
    List<WorkspaceInviteLink> findByWorkspaceIdAndStatus(UUID workspaceId, InviteLinkStatus status);
}
