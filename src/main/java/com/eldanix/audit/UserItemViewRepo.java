package com.eldanix.audit;

import com.eldanix.model.ParentType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Хранилище логов просмотров сущностей ({@code user_item_view}).
 * PK — {@link UserItemView.PK}: композитный {@code (itemId, userId)}.
 */
public interface UserItemViewRepo extends JpaRepository<UserItemView, UserItemView.PK> {

    /**
     * Атомарное инкрементальное обновление счётчика просмотров и
     * {@code lastViewed}. Вернёт {@code 1}, если строка существовала и обновлена,
     * {@code 0}, если записи ещё нет.
     */
    @Modifying
    @Transactional
    @Query("""
            update UserItemView u
               set u.lastViewed = :now,
                   u.viewCount  = u.viewCount + 1
             where u.id.itemId = :itemId
               and u.id.userId = :userId
            """)
    int increment(@Param("itemId") UUID itemId,
                  @Param("userId") UUID userId,
                  @Param("now") Instant now);

    /**
     * «Недавнее» — последние просмотренные сущности пользователя (по
     * {@code lastViewed}), без фильтра по типу.
     */
    @Query("""
            SELECT u
              FROM UserItemView u
             WHERE u.id.userId = :userId
             ORDER BY u.lastViewed DESC
            """)
    List<UserItemView> findRecentByUserId(@Param("userId") UUID userId,
                                          Pageable pageable);

    /**
     * «Недавнее» с фильтром по типам сущностей.
     */
    @Query("""
                SELECT u
                  FROM UserItemView u
                 WHERE u.id.userId = :userId
                   AND u.itemType IN :types
                 ORDER BY u.lastViewed DESC
            """)
    List<UserItemView> findRecentByUserIdAndTypes(@Param("userId") UUID userId,
                                                  @Param("types") Collection<ParentType> types,
                                                  Pageable pageable);

    /**
     * «Кто видел» сущность {@code itemId} типа {@code itemType} — упорядочен
     * по свежести последнего просмотра.
     */
    @Query("""
                SELECT u
                  FROM UserItemView u
                 WHERE u.id.itemId = :itemId
                   AND u.itemType = :itemType
                 ORDER BY u.lastViewed DESC
            """)
    List<UserItemView> findByItemIdAndItemType(@Param("itemId") UUID itemId,
                                               @Param("itemType") ParentType itemType,
                                               Pageable pageable);
}
