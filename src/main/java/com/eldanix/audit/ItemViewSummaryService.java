package com.eldanix.audit;

import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * "Кто видел сущность": сводка просмотров из {@link com.eldanix.audit.UserItemView} — кто и когда
 * открывал конкретный объект.
 *
 * <p>Агрегация идёт в памяти по последним записям таблицы {@code user_item_view}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ItemViewSummaryService {

    /** Сколько последних записей-просмотров читаем для агрегации (защита от раздувания). */
    private static final int MAX_VIEWERS = 100;

    private final UserItemViewRepo viewRepo;

    /** Резолв userId -> имени (опционально, только чтобы вывод был человекочитаемым без N+1). */
    @Autowired(required = false)
    private UserRepository userRepository;

    /** Сводка просмотров одной сущности. */
    public Summary summarize(ParentType itemType, UUID itemId) {
        // Null input gives the same empty summary as an item nobody has viewed.
        if (itemType == null || itemId == null) return new Summary(0, 0, null, List.of());

        List<UserItemView> rows;
        try {
            // Only the MAX_VIEWERS rows with the most recent lastViewed are read, so every total
            // below covers at most 100 viewers, not the whole history.
            rows = viewRepo.findByItemIdAndItemType(itemId, itemType, PageRequest.of(0, MAX_VIEWERS));
        } catch (Exception e) {
            log.warn("Не смог прочитать просмотры: {}", e.getClass().getSimpleName());
            // A read failure is logged and looks to the caller like an item with no views.
            return new Summary(0, 0, null, List.of());
        }
        if (rows == null || rows.isEmpty()) return new Summary(0, 0, null, List.of());

        // имена одним запросом (без N+1)
        Map<UUID, String> names = namesOf(rows);

        long total = 0;
        Instant last = null;
        List<Viewer> viewers = new ArrayList<>();
        for (UserItemView r : rows) {
            // The composite key allows one row per user and item, so no deduplication is needed.
            // distinctViewers is the number of rows kept here.
            if (r == null || r.getId() == null) continue;
            // Negative counts add nothing to the total, but Viewer keeps the raw value.
            total += Math.max(0, r.getViewCount());
            // Rows with a null lastViewed never set the result. If all are null, it stays null.
            if (r.getLastViewed() != null && (last == null || r.getLastViewed().isAfter(last))) {
                last = r.getLastViewed();
            }
            UUID uid = r.getId().getUserId();
            // userName is null when the name lookup is off, fails or finds no user.
            viewers.add(new Viewer(uid, names.get(uid), r.getViewCount(),
                    r.getFirstViewed(), r.getLastViewed()));
        }
        // самые активные сверху
        viewers.sort(Comparator.comparingInt(Viewer::viewCount).reversed());
        // List.sort is stable, so viewers with equal counts keep the query's most-recent-first
        // order.
        return new Summary(total, viewers.size(), last, viewers);
    }

    private Map<UUID, String> namesOf(List<UserItemView> rows) {
        Map<UUID, String> out = new HashMap<>();
        // Without a UserRepository bean, every userName stays null.
        if (userRepository == null) return out;
        Set<UUID> ids = rows.stream()
                .filter(r -> r != null && r.getId() != null && r.getId().getUserId() != null)
                .map(r -> r.getId().getUserId())
                .collect(Collectors.toSet());
        if (ids.isEmpty()) return out;
        try {
            for (User u : userRepository.findAllById(ids)) {
                // A blank or null name falls back to the email, which may itself be null.
                String disp = (u.getName() != null && !u.getName().isBlank())
                        ? u.getName() : u.getEmail();
                out.put(u.getId(), disp);
            }
        } catch (Exception e) {
            // ошибка чтения не страшна — имена просто не подставятся
            log.warn("Не смог подставить имена к просмотрам: {}", e.getClass().getSimpleName());
        }
        return out;
    }

    /**
     * Итог по сущности: сколько раз видели, сколько пользователей, кто-когда.
     *
     * @param totalViews      суммарное число просмотров
     * @param distinctViewers число разных пользователей
     * @param lastViewed      самый свежий просмотр (или null, если ещё не видели)
     * @param viewers         список просмотревших (от самых активных)
     */
    public record Summary(long totalViews, int distinctViewers, Instant lastViewed,
                          List<Viewer> viewers) {}

    /**
     * Один просмотревший: кто ({@code userId}/{@code userName}), сколько раз, когда впервые/последний раз.
     */
    public record Viewer(UUID userId, String userName, int viewCount,
                         Instant firstViewed, Instant lastViewed) {}
}
