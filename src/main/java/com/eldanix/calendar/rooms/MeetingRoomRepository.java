package com.eldanix.calendar.rooms;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * lockByIds holds row locks until the surrounding transaction ends and orders rows by id. Ids that
 * match no room row lock nothing.
 */
@Repository
public interface MeetingRoomRepository extends JpaRepository<MeetingRoom, UUID> {

    /**
     * Derived query: non-archived rooms of one workspace, sorted by name.
     */
    List<MeetingRoom> findByWorkspaceIdAndArchivedFalseOrderByNameAsc(UUID workspaceId);

    /**
     * Берёт PESSIMISTIC_WRITE блокировку на выбранные комнаты — сериализует конкурирующие попытки
     * забронировать те же комнаты. Вызывается в той же транзакции, что и проверка пересечения,
     * чтобы не допустить двойное бронирование переговорной.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select room from MeetingRoom room where room.id in :ids order by room.id")
    List<MeetingRoom> lockByIds(@Param("ids") Collection<UUID> ids);
}
