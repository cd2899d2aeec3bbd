/*
 * Converts Notification entities into NotificationDTOs, filling in each actor's name and avatar.
 * The list method collects the distinct actor ids and loads those users with one findAllById call.
 * It then passes the id-to-user map to the per-notification converter, so the number of user
 * queries stays the same however long the list is.
 */
package com.eldanix.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.NotificationDTO;
import com.eldanix.model.Notification;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.util.UserAvatarUrl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class NotificationMapper {

    /**
     * Shared across calls. Params are read as a flat map of string keys to string values, so JSON
     * with a nested object as a value fails to parse.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, String>> MAP_TYPE_REF = new TypeReference<>() {};

    /**
     * Returns null instead of throwing for null, blank or malformed JSON, so one bad params value
     * cannot stop a whole list from mapping.
     */
    private static Map<String, String> deserializeParams(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            return OBJECT_MAPPER.readValue(json, MAP_TYPE_REF);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    private final UserRepository userRepository;

    public List<NotificationDTO> toDto(Page<Notification> page) {
        return toDto(page.getContent());
    }

    public List<NotificationDTO> toDto(List<Notification> notifications) {
        Set<UUID> actorIds = notifications.stream()
                .map(Notification::getActorUserId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The repository call is skipped when no notification has an actor. Ids with no stored
        // user are absent from the map, so their notifications get a null actor name.
        Map<UUID, User> usersById = actorIds.isEmpty() ? Collections.emptyMap()
                : userRepository.findAllById(actorIds).stream()
                .collect(Collectors.toMap(User::getId, u -> u));

        return notifications.stream()
                .map(n -> toDto(n, usersById))
                .toList();
    }

    private NotificationDTO toDto(Notification n, Map<UUID, User> usersById) {
        User actor = n.getActorUserId() != null ? usersById.get(n.getActorUserId()) : null;
        // The type field falls back to the title when no notification type is set. For example, a
        // row with a null type and the title "Welcome" gets the type "Welcome".
        return new NotificationDTO(
                n.getId(),
                n.getActorUserId(),
                actor != null ? actor.getName() : null,
                UserAvatarUrl.of(actor),
                n.getNotificationType() != null ? n.getNotificationType().name() : n.getTitle(),
                n.getCategory(),
                n.getTitle(),
                n.getDescription(),
                n.getLink(),
                n.isRead(),
                n.isArchived(),
                n.isMention(),
                n.getObjectId(),
                n.getObjectName(),
                n.getCreatedAt(),
                n.getArchivedAt(),
                n.getPriority(),
                n.getNotificationCategory(),
                deserializeParams(n.getParams())
        );
    }
}
