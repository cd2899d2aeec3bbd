package com.eldanix.linkexpiry;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Claim re-checks expires_at against the current time, so an expiry moved forward between fetch
 * and claim yields 0. Unclaim matches only on id and clears closedAt whatever its state.
 * Candidates come oldest expiry first. Purge never deletes an active row.
 */
public interface PublicLinkExpiryRepository extends JpaRepository<PublicLinkExpiry, UUID> {

    /**
     * Кандидаты на снятие: срок вышел, а снятие ещё не зафиксировано
     * ({@code closed_at IS NULL}). Не больше 200 за раз, остаток заберут следующие вызовы.
     */
    List<PublicLinkExpiry> findTop200ByExpiresAtLessThanEqualAndClosedAtIsNullOrderByExpiresAtAsc(Date cutoff);

    /**
     * Запереть запись к закрытию: {@code closed_at} ставится условно — только если
     * запись ещё активна и её срок к этому моменту прошёл
     * ({@code expires_at <= :now AND closed_at IS NULL}). Возврат 1 = запись заняли мы;
     * 0 = её уже закрыли или срок перенесли.
     */
    @Modifying
    @Transactional
    @Query("update PublicLinkExpiry e set e.closedAt = :now "
            + "where e.itemId = :id and e.expiresAt <= :now and e.closedAt is null")
    int claim(@Param("id") UUID itemId, @Param("now") Date now);

    /**
     * Откатить claim, если снятие не удалось: {@code closed_at} сбрасывается,
     * и запись снова попадает в выборку кандидатов.
     */
    @Modifying
    @Transactional
    @Query("update PublicLinkExpiry e set e.closedAt = null where e.itemId = :id")
    int unclaim(@Param("id") UUID itemId);

    /** Удалить записи, закрытые раньше {@code before}. */
    @Modifying
    @Transactional
    @Query("delete from PublicLinkExpiry e where e.closedAt is not null and e.closedAt < :before")
    int purgeClosedBefore(@Param("before") Date before);
}
