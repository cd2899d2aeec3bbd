/*
 * Adds save data to channel post views. It turns grouped repository rows into per-post save
 * counts, finds which posts a user has saved, decides whether a message can be saved, and writes
 * the results into a post's map under postStats. Each batch is counted with one query, so ids for
 * a page of posts should be passed together rather than through the single-id overload in a loop.
 */
package com.eldanix.channels;

import com.eldanix.guesttemplates.GuestTemplateCatalog;
import com.eldanix.model.LiveKitChatMessage;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("!desktop")
@Service
public class ChannelPostStats {

    private final ChannelPostSaveRepository saves;
    private final GuestTemplateCatalog catalog;

    public ChannelPostStats(ChannelPostSaveRepository saves, GuestTemplateCatalog catalog) {
        this.saves = saves;
        this.catalog = catalog;
    }

    /** Счётчики сохранений одним запросом на все посты. */
    public Map<UUID, Long> saves(Collection<UUID> messageIds) {
        Map<UUID, Long> out = new LinkedHashMap<>();
        // Null or empty input returns an empty map without a query, and a post with no saves gets
        // no entry rather than an entry of zero.
        if (messageIds == null || messageIds.isEmpty()) return out;
        for (ChannelPostSaveRepository.PostSaveCount row : saves.countPeopleByMessageIds(messageIds)) {
            out.put(row.getMessageId(), row.getTotal());
        }
        return out;
    }

    public long saves(UUID messageId) {
        // Example: a post nobody saved has no row, so getOrDefault turns its missing key into 0.
        return saves(List.of(messageId)).getOrDefault(messageId, 0L);
    }

    /** Какие из постов сохранил пользователь. */
    public Set<UUID> savedBy(UUID userId, Collection<UUID> messageIds) {
        if (userId == null || messageIds == null || messageIds.isEmpty()) return Set.of();
        return new HashSet<>(saves.findSavedMessageIds(userId, messageIds));
    }

    /** Можно ли сохранить пост: у него есть страница или действие ссылается на файловый шаблон. */
    public boolean savable(LiveKitChatMessage message) {
        if (message == null || message.isDeleted()) return false;
        // A page anchor is enough on its own, so only messages without one go on to the action
        // check.
        if (message.getPageId() != null) return true;

        Map<String, Object> action = ChannelAction.fromJson(message.getChannelAction());
        String slug = action != null && "doc".equals(action.get("type"))
                ? (String) action.get("slug") : null;
        // Шаблон должен существовать в каталоге и быть файлом.
        return slug != null
                && catalog.find(slug).filter(GuestTemplateCatalog.Template::isFile).isPresent();
    }

    /** Без отметки «сохранено мной». */
    public void add(Map<String, Object> dto, long saveCount) {
        add(dto, saveCount, null);
    }

    public void add(Map<String, Object> dto, long saveCount, Boolean savedByMe) {
        Map<String, Object> stats = new LinkedHashMap<>();
        // Existing postStats entries are copied with their keys turned into strings, so other
        // stats survive while saves is overwritten. savedByMe is written only when it is known, so
        // the two-argument add leaves any earlier savedByMe in place.
        if (dto.get("postStats") instanceof Map<?, ?> current) {
            current.forEach((key, value) -> stats.put(String.valueOf(key), value));
        }
        stats.put("saves", saveCount);
        if (savedByMe != null) stats.put("savedByMe", savedByMe);
        dto.put("postStats", stats);
    }
}
