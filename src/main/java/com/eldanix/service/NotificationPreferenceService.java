package com.eldanix.service;

import com.eldanix.model.NotificationCategory;
import com.eldanix.model.NotificationType;
import com.eldanix.model.UserNotificationPreference;
import com.eldanix.repository.UserNotificationPreferenceRepository;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Сервис для управления настройками уведомлений.
 * Скоупинг: глобальные (workspaceId = null) и пространственные (конкретный workspaceId).
 * Поиск предпочтений: сначала workspace-специфичные, потом глобальные, потом дефолты.
 */
@Service
@AllArgsConstructor
public class NotificationPreferenceService {

    private final UserNotificationPreferenceRepository preferenceRepository;

    /**
     * Проверяет, разрешено ли уведомление данного типа для пользователя.
     * Порядок: workspace-specific -> global -> default.
     *
     * @param userId ID пользователя
     * @param workspaceId ID пространства (может быть null для глобальных)
     * @param type тип уведомления
     * @return true если уведомление разрешено
     */
    public boolean isNotificationAllowed(UUID userId, UUID workspaceId, NotificationType type) {
        // A type with no category is not gated by preferences, and the repository is never queried
        // for it.
        NotificationCategory category = NotificationCategory.of(type);
        if (category == null) {
            return true; // тип без категории — всегда разрешен
        }

        // Non-disableable categories return true before any stored row is read, so a saved
        // "disabled" row for such a category never takes effect here.
        if (!category.isUserCanDisable()) {
            return true; // категория не отключаема
        }

        // 1. Ищем workspace-specific preference
        if (workspaceId != null) {
            // A workspace row wins in both directions: it can enable a category that is disabled
            // globally, or disable one that is enabled globally.
            Optional<UserNotificationPreference> wsPref =
                    preferenceRepository.findByUserIdAndWorkspaceIdAndCategoryId(
                            userId, workspaceId, category.getId());
            if (wsPref.isPresent()) {
                return wsPref.get().isEnabled();
            }
        }

        // 2. Ищем global preference
        Optional<UserNotificationPreference> globalPref =
                preferenceRepository.findGlobalByUserIdAndCategoryId(userId, category.getId());
        if (globalPref.isPresent()) {
            return globalPref.get().isEnabled();
        }

        // 3. Используем дефолт из enum
        return category.isDefaultEnabled();
    }

    /**
     * Возвращает все предпочтения пользователя с учетом приоритетов.
     * Для каждой категории возвращает итоговое значение (с учетом workspace/global).
     *
     * @param userId ID пользователя
     * @param workspaceId ID пространства (может быть null)
     * @return Map<имя категории, CategoryPreferenceDTO>
     */
    public Map<String, CategoryPreferenceDTO> getEffectivePreferences(UUID userId, UUID workspaceId) {
        // Загружаем все preferences пользователя
        List<UserNotificationPreference> allPrefs = preferenceRepository.findByUserId(userId);

        // Делим на global и workspace-specific
        Map<Integer, Boolean> globalMap = new HashMap<>();
        Map<Integer, Boolean> wsMap = new HashMap<>();

        // When workspaceId is null, only global rows are collected. Rows for other workspaces are
        // always ignored. If two rows share a category, the later one in the list wins.
        for (UserNotificationPreference p : allPrefs) {
            if (p.getWorkspaceId() == null) {
                globalMap.put(p.getCategoryId(), p.isEnabled());
            } else if (workspaceId != null && workspaceId.equals(p.getWorkspaceId())) {
                wsMap.put(p.getCategoryId(), p.isEnabled());
            }
        }

        // Строим итоговый результат
        Map<String, CategoryPreferenceDTO> result = new LinkedHashMap<>();

        // The LinkedHashMap keeps enum declaration order and keys entries by enum name, with one
        // entry per category even if the user has no rows.
        for (NotificationCategory cat : NotificationCategory.values()) {
            boolean enabled;

            // 1. Workspace-specific приоритетнее
            if (wsMap.containsKey(cat.getId())) {
                enabled = wsMap.get(cat.getId());
            }
            // 2. Потом global
            else if (globalMap.containsKey(cat.getId())) {
                enabled = globalMap.get(cat.getId());
            }
            // 3. Потом дефолт
            else {
                enabled = cat.isDefaultEnabled();
            }

            // Неотключаемые категории всегда включены
            if (!cat.isUserCanDisable()) {
                // This override runs after the lookup so the map matches isNotificationAllowed: a
                // stored false on a non-disableable category still reports true.
                enabled = true;
            }

            result.put(cat.name(), new CategoryPreferenceDTO(cat.getId(), cat.name(), enabled, cat.isUserCanDisable(), cat.isDefaultEnabled()));
        }

        return result;
    }

    /**
     * Обновляет предпочтение пользователя для категории.
     *
     * @param userId ID пользователя
     * @param workspaceId ID пространства (может быть null для глобального)
     * @param categoryId ID категории
     * @param enabled включена ли категория
     */
    @Transactional
    public void updatePreference(UUID userId, UUID workspaceId, int categoryId, boolean enabled) {
        // Проверяем, не отключаемая ли категория
        NotificationCategory category = NotificationCategory.fromId(categoryId);
        // Only disabling is rejected. Enabling a non-disableable category is accepted and stored.
        if (!category.isUserCanDisable() && !enabled) {
            throw new IllegalArgumentException("Category " + category.name() + " cannot be disabled");
        }

        // Ищем существующую запись
        Optional<UserNotificationPreference> existing;
        // A null workspaceId reads and writes the global row. Using the matching finder here lets
        // an update reuse the existing row instead of adding a second one for the same scope.
        if (workspaceId != null) {
            existing = preferenceRepository.findByUserIdAndWorkspaceIdAndCategoryId(userId, workspaceId, categoryId);
        } else {
            existing = preferenceRepository.findGlobalByUserIdAndCategoryId(userId, categoryId);
        }

        // Updating in place keeps this method from creating more than one row per user, scope and
        // category.
        if (existing.isPresent()) {
            UserNotificationPreference pref = existing.get();
            pref.setEnabled(enabled);
            preferenceRepository.save(pref);
        } else {
            UserNotificationPreference pref = new UserNotificationPreference();
            pref.setUserId(userId);
            pref.setWorkspaceId(workspaceId);
            pref.setCategoryId(categoryId);
            pref.setEnabled(enabled);
            preferenceRepository.save(pref);
        }
    }

    /**
     * Массовое обновление предпочтений пользователя.
     * categorySettings: Map<categoryId, enabled>
     */
    @Transactional
    public void updatePreferences(UUID userId, UUID workspaceId, Map<Integer, Boolean> categorySettings) {
        // Every entry shares this method's transaction, so an IllegalArgumentException on any
        // entry rolls back the entries already applied in this call. A null value fails when it is
        // unboxed to boolean.
        for (Map.Entry<Integer, Boolean> entry : categorySettings.entrySet()) {
            updatePreference(userId, workspaceId, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Удаляет предпочтения пользователя для workspace (сброс к глобальным),
     * а при workspaceId == null — глобальные предпочтения.
     */
    @Transactional
    public void resetPreferences(UUID userId, UUID workspaceId) {
        List<UserNotificationPreference> prefs;
        if (workspaceId != null) {
            // Only this workspace's rows are dropped, so lookups fall back to the global rows and
            // then to the category default. Global rows are untouched.
            prefs = preferenceRepository.findByUserIdAndWorkspaceId(userId, workspaceId);
        } else {
            // A null workspaceId deletes only global rows. Workspace rows stay in place.
            prefs = preferenceRepository.findGlobalByUserId(userId);
        }

        if (!prefs.isEmpty()) {
            preferenceRepository.deleteAll(prefs);
        }
    }

    /**
     * DTO для передачи предпочтений пользователя по категории.
     */
    public record CategoryPreferenceDTO(
            int categoryId,
            String categoryName,
            boolean enabled,
            boolean userCanDisable,
            boolean defaultEnabled
    ) {}
}
