package com.eldanix.channels;

import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Permission;
import com.eldanix.repository.PermissionRepository;
import com.eldanix.service.AccessManager;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Выдаёт подписчикам канала личный доступ на просмотр страниц его записей
 * и учитывает выданное, чтобы потом его снять.
 */
@Profile("!desktop")
@Component
public class ChannelPageAccess {

    private static final Logger log = LoggerFactory.getLogger(ChannelPageAccess.class);

    private final ChannelPostRepository posts;
    private final ChannelPageGrantRepository grants;
    private final PermissionRepository permissions;
    private final AccessManager access;

    public ChannelPageAccess(ChannelPostRepository posts, ChannelPageGrantRepository grants,
                             PermissionRepository permissions, AccessManager access) {
        this.posts = posts;
        this.grants = grants;
        this.permissions = permissions;
        this.access = access;
    }

    /** Страницы всех постов канала. */
    public List<UUID> postPages(UUID roomId) {
        // Posts without a page are skipped.
        return posts.findByRoomIdAndPageIdIsNotNull(roomId).stream()
                .map(ChannelPost::getPageId)
                .toList();
    }

    /** Выдаёт пользователю все страницы постов канала. Повтор безопасен. */
    public void grant(UUID roomId, UUID userId) {
        // Each page is checked on its own, so a repeated call adds only pages that have appeared
        // since the last one.
        for (UUID pageId : postPages(roomId)) {
            grantOne(roomId, pageId, userId);
        }
    }

    /**
     * Выдаёт просмотр одной страницы. Идемпотентно: если доступ уже есть,
     * ничего не делает.
     *
     * @return true если выдан новый доступ
     */
    public boolean grantOne(UUID roomId, UUID pageId, UUID userId) {
        // Access the channel did not give is never recorded, so revoke() will not remove it. On
        // failure nothing is recorded and false is returned.
        if (pageId == null || userId == null) return false;
        // уже выдано каналом или просмотр уже есть
        if (grants.existsById(new ChannelPageGrant.Key(pageId, userId))) return false;
        if (access.hasPermission(userId.toString(), pageId, AccessRight.VIEW)) return false;
        try {
            var p = access.createPermission(pageId, userId, null, AccessRight.VIEW,
                    AccessType.PRIVATE, List.of(AccessMethod.NONE), null);
            // Without a permission id the record is still kept, but drop() then deletes only the
            // record.
            record(roomId, pageId, userId, p != null ? p.getId() : null);
            return true;
        } catch (Exception e) {
            log.warn("Не выдан доступ к странице записи канала. pageId={} {}", pageId, e.toString());
            return false;
        }
    }

    /**
     * Учитывает как выданные каналом уже существующие личные права на
     * просмотр страницы, кроме прав владельца.
     */
    public void recordPublished(UUID roomId, UUID pageId, UUID ownerId) {
        // Adopted rights are deleted by any later revoke(), revokeOne() or revokeAll(), just like
        // ones granted here. A null ownerId excludes nobody.
        if (pageId == null) return;
        for (var p : permissions.findByWorkspaceItemId(pageId)) {
            // isPersonalView runs first, which guarantees a non-null user id for equals().
            if (isPersonalView(p) && !p.getUserId().equals(ownerId)
                    && !grants.existsById(new ChannelPageGrant.Key(pageId, p.getUserId()))) {
                record(roomId, pageId, p.getUserId(), p.getId());
            }
        }
    }

    /** Отзывает всё, что этот канал когда-либо дал этому пользователю. */
    public void revoke(UUID roomId, UUID userId) {
        for (ChannelPageGrant g : grants.findByRoomIdAndUserId(roomId, userId)) {
            drop(g);
        }
    }

    /** Отзывает у пользователя выданное каналом на одну страницу. */
    public void revokeOne(UUID pageId, UUID userId) {
        grants.findById(new ChannelPageGrant.Key(pageId, userId)).ifPresent(this::drop);
    }

    /** Отзывает у всех выданное каналом на одну страницу. */
    public void revokeAll(UUID pageId) {
        if (pageId == null) return;
        for (ChannelPageGrant g : grants.findByPageId(pageId)) {
            drop(g);
        }
    }

    private void record(UUID roomId, UUID pageId, UUID userId, UUID permissionId) {
        var g = new ChannelPageGrant();
        g.setPageId(pageId);
        g.setUserId(userId);
        g.setRoomId(roomId);
        g.setPermissionId(permissionId);
        g.setGrantedAt(new Date());
        grants.save(g);
    }

    private void drop(ChannelPageGrant g) {
        try {
            if (g.getPermissionId() != null) {
                access.deletePermission(g.getPermissionId(), null, null);
            }
        } catch (Exception e) {
            log.warn("Не снят доступ к странице записи канала. permissionId={} {}", g.getPermissionId(), e.toString());
        }
        // учёт удаляется, даже если право снять не удалось
        grants.delete(g);
    }

    /** Личное право одного пользователя на просмотр. */
    private static boolean isPersonalView(Permission p) {
        // Deleted rights, group rights, non-private rights and any right other than VIEW are
        // excluded.
        return !p.isDeleted()
                && p.getUserId() != null
                && p.getGroupId() == null
                && p.getAccessRight() == AccessRight.VIEW
                && p.getAccessType() == AccessType.PRIVATE;
    }
}
