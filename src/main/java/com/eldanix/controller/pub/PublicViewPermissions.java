package com.eldanix.controller.pub;

import com.eldanix.linkexpiry.PublicLinkExpiryService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Permission;
import com.eldanix.service.AccessManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Утилита «публичная ссылка → VIEW PUBLIC permission с правильной chain».
 *
 * Находит или создаёт VIEW+PUBLIC permission c method-chain
 * `[PIN?, OTP?, NONE-если-пусто]`.
 *
 * <p>Перед созданием/обновлением permission вызывает
 * {@link PublicLinkExpiryService#forgetIfClosed}, если сервис задан.
 */
public final class PublicViewPermissions {

    private PublicViewPermissions() {}

    /**
     * Reuses only the first live PUBLIC VIEW permission and leaves any others as they are. The
     * chain keeps PIN before OTP: pin+otp gives [PIN, OTP], otp alone gives [OTP], and neither
     * gives [NONE].
     */
    public static void ensure(AccessManager accessManager,
                              PublicLinkExpiryService linkExpiry,
                              UUID itemId,
                              boolean pin,
                              boolean otp,
                              UUID initiatorId) {
        // Сброс срока ссылки — ДО создания/обновления permission; если {@code linkExpiry}
        // не сконфигурирован — сброс пропускаем.
        if (linkExpiry != null) {
            // Only RuntimeException is swallowed, so a failing expiry reset still lets the
            // permission be written.
            try {
                linkExpiry.forgetIfClosed(itemId);
            } catch (RuntimeException ignored) {
                // сброс срока не должен ломать публикацию
            }
        }
        // Deleted permissions are skipped so a soft-deleted one is never revived by the update
        // below.
        List<Permission> existingPublicView = accessManager.getPermissionsForItem(itemId).stream()
                .filter(p -> !p.isDeleted())
                .filter(p -> p.getAccessType() == AccessType.PUBLIC)
                .filter(p -> p.getAccessRight() == AccessRight.VIEW)
                .toList();

        List<AccessMethod> newChain = new ArrayList<>();
        if (pin) newChain.add(AccessMethod.PIN);
        if (otp) newChain.add(AccessMethod.OTP);
        // The chain is never empty.
        if (newChain.isEmpty()) newChain.add(AccessMethod.NONE);

        if (!existingPublicView.isEmpty()) {
            // A fresh random UUID goes into every call, so repeated publishes never share that
            // value.
            accessManager.updatePermission(existingPublicView.get(0).getId(), null,
                    AccessType.PUBLIC, newChain, initiatorId, UUID.randomUUID());
        } else {
            accessManager.createPermissionEx(
                    itemId,
                    null,
                    null,
                    AccessRight.VIEW,
                    AccessType.PUBLIC,
                    newChain,
                    initiatorId,
                    UUID.randomUUID()
            );
        }
    }
}
