package com.eldanix.profile;

/**
 * Роль зрителя: от неё зависит, что вообще возвращается клиенту.
 */
public enum ProfileVisibility {
    /**
     * viewLocal refuses DELETED, SUSPENDED and BLOCKED, and only SELF gets the owner view.
     */
    SELF,
    CONTACT,
    PENDING,
    PUBLIC,
    RESTRICTED,
    BLOCKED,
    BLOCKED_BY_ME,
    FEDERATED,
    SUSPENDED,
    DELETED
}
