package com.eldanix.privacy;

import com.eldanix.model.ContactStatus;
import com.eldanix.repository.ContactRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Ядро приватности: настройки (whoCan*) + проверки доступа для дверей
 * ({@link PrivacyDoor}). {@link #canReach} решает, пускать ли.
 *
 * <p>Отсутствие строки настроек равно значениям по умолчанию
 * (CONTACTS_AND_COLLEAGUES); строка создаётся при первом изменении.
 */
@Service
public class UserPrivacyService {

    private final UserPrivacySettingsRepository settings;
    private final ContactRepository contacts;
    private final UserWorkspaceMembershipRepository memberships;

    public UserPrivacyService(
            UserPrivacySettingsRepository settings,
            ContactRepository contacts,
            UserWorkspaceMembershipRepository memberships
    ) {
        this.settings = settings;
        this.contacts = contacts;
        this.memberships = memberships;
    }

    /**
     * Уровень аудитории target-а для двери {@code door}.
     *
     * <p>Отсутствие настроек равно {@link PrivacyAudience#CONTACTS_AND_COLLEAGUES}.
     */
    @Transactional(readOnly = true)
    public PrivacyAudience audience(UUID targetUserId, PrivacyDoor door) {
        // A null target gets the same default as a user with no settings row.
        if (targetUserId == null) return PrivacyAudience.CONTACTS_AND_COLLEAGUES;
        return settings.findById(targetUserId)
                .map(s -> switch (door) {
                    case DM -> s.getWhoCanDm();
                    case CALL -> s.getWhoCanCall();
                    case GROUP -> s.getWhoCanAddToGroups();
                    case STORY -> s.getWhoCanSeeStories();
                })
                .orElse(PrivacyAudience.CONTACTS_AND_COLLEAGUES);
    }

    /** Настройки для показа (всегда возвращает объект, не null). */
    @Transactional(readOnly = true)
    public UserPrivacySettings viewFor(UUID userId) {
        // The default object is not saved; a row appears only through update.
        return settings.findById(userId).orElseGet(() -> {
            UserPrivacySettings d = new UserPrivacySettings();
            d.setUserId(userId);
            return d;
        });
    }

    /** Обновляет двери приватности (null = не менять). Lazy-создаёт строку. */
    @Transactional
    public UserPrivacySettings update(UUID userId, PrivacyAudience dm, PrivacyAudience call,
                                      PrivacyAudience group, PrivacyAudience story) {
        // On the first update a new row takes the entity's field defaults for any door passed as
        // null. Even with all four arguments null, the row is saved with a fresh updatedAt.
        UserPrivacySettings s = settings.findById(userId).orElseGet(() -> {
            UserPrivacySettings d = new UserPrivacySettings();
            d.setUserId(userId);
            return d;
        });
        if (dm != null) s.setWhoCanDm(dm);
        if (call != null) s.setWhoCanCall(call);
        if (group != null) s.setWhoCanAddToGroups(group);
        if (story != null) s.setWhoCanSeeStories(story);
        s.setUpdatedAt(new Date());
        return settings.save(s);
    }

    /**
     * Единая проверка «может ли actor достучаться до target через {@code door}».
     *
     * <p>Правила:
     * <ol>
     *   <li>Самому себе всегда можно.</li>
     *   <li>BLOCKED хотя бы с одной стороны закрывает все двери.</li>
     *   <li>В остальных случаях решает уровень аудитории target-а:
     *       EVERYONE — всем; NOBODY — никому; CONTACTS — только принятые контакты;
     *       CONTACTS_AND_COLLEAGUES — контакты или пересечение workspace.</li>
     * </ol>
     */
    @Transactional(readOnly = true)
    public boolean canReach(UUID actorUserId, UUID targetUserId, PrivacyDoor door) {
        // The order matters. Null ids deny access. The self check comes before the block check, so
        // self-access always succeeds. The block check comes before the audience, so EVERYONE
        // never overrides a block.
        if (actorUserId == null || targetUserId == null) return false;
        if (actorUserId.equals(targetUserId)) return true;
        if (isBlockedEitherWay(actorUserId, targetUserId)) return false;
        return switch (audience(targetUserId, door)) {
            case EVERYONE -> true;
            case NOBODY -> false;
            case CONTACTS -> contactAllows(actorUserId, targetUserId, door);
            // The contact check runs first; the workspace queries run only when no contact allows
            // access.
            case CONTACTS_AND_COLLEAGUES ->
                    contactAllows(actorUserId, targetUserId, door) || sharesWorkspace(actorUserId, targetUserId);
        };
    }

    /**
     * Для звонка нужен принятый контакт у target-а (owner=target, linked=actor);
     * для остальных дверей — принятый контакт между ними.
     */
    private boolean contactAllows(UUID actorUserId, UUID targetUserId, PrivacyDoor door) {
        // Calls are one-directional: the target must have accepted the actor in the target's own
        // contacts. An entry only in the actor's contacts does not count.
        if (door == PrivacyDoor.CALL) {
            return contacts.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(
                    targetUserId, actorUserId, ContactStatus.ACCEPTED);
        }
        return contacts.existsAcceptedContactBetween(actorUserId, targetUserId);
    }

    /**
     * Checks both directions, so a block set by either user closes every door.
     */
    private boolean isBlockedEitherWay(UUID a, UUID b) {
        return contacts.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(a, b, ContactStatus.BLOCKED)
                || contacts.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(b, a, ContactStatus.BLOCKED);
    }

    /**
     * A null or empty list counts as no workspaces. The second query is skipped when the first
     * user has none.
     */
    private boolean sharesWorkspace(UUID a, UUID b) {
        List<UUID> aWs = memberships.findAliveWorkspaceIdsForUser(a);
        if (aWs == null || aWs.isEmpty()) return false;
        List<UUID> bWs = memberships.findAliveWorkspaceIdsForUser(b);
        if (bWs == null || bWs.isEmpty()) return false;
        return !Collections.disjoint(aWs, bWs);
    }
}
