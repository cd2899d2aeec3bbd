package com.eldanix.model;

import java.util.Set;
import java.util.UUID;

import lombok.Data;

/**
 * Дополнительная информация о доступе к {@link Layer} с разбивкой по пользователям и группам.
 */
@Data
public class AccessData {
    private RoleType effectiveRole;
    /**
     * Users and groups with view access are kept in separate sets.
     */
    private Set<UUID> viewUsers;

    private Set<UUID> viewGroups;
}
