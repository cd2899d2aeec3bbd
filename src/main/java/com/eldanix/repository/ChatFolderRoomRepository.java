/*
 * Spring Data JPA access to room entries inside chat folders, ordered by position. It also deletes
 * entries by folder, by room, or both.
 */
package com.eldanix.repository;

import com.eldanix.model.ChatFolderRoom;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ChatFolderRoomRepository extends JpaRepository<ChatFolderRoom, UUID> {
    /**
     * One query for many folders, giving a single list sorted by position across all of them.
     */
    List<ChatFolderRoom> findByFolderIdInOrderByPositionAsc(Collection<UUID> folderIds);
    List<ChatFolderRoom> findByFolderIdOrderByPositionAsc(UUID folderId);
    Optional<ChatFolderRoom> findByFolderIdAndRoomId(UUID folderId, UUID roomId);
    long countByFolderId(UUID folderId);

    /**
     * Spring Data derived deletes need a transaction, which this annotation provides when the
     * caller has none.
     */
    @Transactional
    void deleteByFolderId(UUID folderId);
    @Transactional
    void deleteByFolderIdAndRoomId(UUID folderId, UUID roomId);
    /**
     * Removes the room from every folder of every user.
     */
    @Transactional
    void deleteByRoomId(UUID roomId);
}
