package com.eldanix.privacy;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

/**
 * Настройки «приватности достучаться» — ПЕРЕКЛЮЧАТЕЛИ ДВЕРЕЙ.
 *
 * <p>Здесь только правила доступа к точкам входа: писать, звонить,
 * добавлять в группы и видеть stories. Каждая дверь имеет собственный
 * {@link PrivacyAudience}, чтобы пользователь мог, например, принимать
 * звонки только от контактов, но писать всем.
 *
 * <p>Проверки (блокировки, контакт/коллега) выполняются в
 * {@link UserPrivacyService}: блокировка закрывает доступ независимо от whoCan*.
 */
@Entity
@Table(name = "user_privacy_settings")
public class UserPrivacySettings {

    /**
     * Keyed by the user id, which the caller assigns, so there is one row per user. The field
     * defaults must match the fallback in UserPrivacyService.audience, because a missing row and a
     * fresh row both mean CONTACTS_AND_COLLEAGUES. Enum columns hold names of up to 32 characters;
     * the longest today has 23.
     */
    @Id
    @Column(name = "user_id", nullable = false)
    private UUID userId;

    /** Кому разрешено писать/создавать чат. По умолчанию — контакты и коллеги. */
    @Enumerated(EnumType.STRING)
    @Column(name = "who_can_dm", nullable = false, length = 32)
    private PrivacyAudience whoCanDm = PrivacyAudience.CONTACTS_AND_COLLEAGUES;

    /** Кому разрешено звонить. */
    @Enumerated(EnumType.STRING)
    @Column(name = "who_can_call", nullable = false, length = 32)
    private PrivacyAudience whoCanCall = PrivacyAudience.CONTACTS_AND_COLLEAGUES;

    /** Кто может добавить пользователя в группу как участника. */
    @Enumerated(EnumType.STRING)
    @Column(name = "who_can_add_to_groups", nullable = false, length = 32)
    private PrivacyAudience whoCanAddToGroups = PrivacyAudience.CONTACTS_AND_COLLEAGUES;

    /** Кто может видеть stories. */
    @Enumerated(EnumType.STRING)
    @Column(name = "who_can_see_stories", nullable = false, length = 32)
    private PrivacyAudience whoCanSeeStories = PrivacyAudience.CONTACTS_AND_COLLEAGUES;

    /**
     * Set at construction and refreshed on every UserPrivacyService.update. An unsaved default
     * from viewFor carries the time it was built.
     */
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();

    public UUID getUserId() { return userId; }
    public void setUserId(UUID userId) { this.userId = userId; }
    public PrivacyAudience getWhoCanDm() { return whoCanDm; }
    public void setWhoCanDm(PrivacyAudience v) { this.whoCanDm = v; }
    public PrivacyAudience getWhoCanCall() { return whoCanCall; }
    public void setWhoCanCall(PrivacyAudience v) { this.whoCanCall = v; }
    public PrivacyAudience getWhoCanAddToGroups() { return whoCanAddToGroups; }
    public void setWhoCanAddToGroups(PrivacyAudience v) { this.whoCanAddToGroups = v; }
    public PrivacyAudience getWhoCanSeeStories() { return whoCanSeeStories; }
    public void setWhoCanSeeStories(PrivacyAudience v) { this.whoCanSeeStories = v; }
    public Date getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Date v) { this.updatedAt = v; }
}
