package com.eldanix.service.projectcontinuity.federation;

import com.eldanix.model.projectcontinuity.ProjectFederationIdentity;
import com.eldanix.service.projectcontinuity.domain.FederationOwnership;
import com.eldanix.service.projectcontinuity.domain.FederationSubjectKind;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Чистые правила сетевого уровня. Живут без Spring и без БД:
 *
 * - имя строится детерминированно из вида линии, узла владельца и локального id;
 * - любое переписывание содержимого разрешено только владельцу: зеркальные копии
 * только отображают.
 */
public final class FederationRules {

    // 16 hex-символов — 64 бита отпечатка.
    private static final int FINGERPRINT_LENGTH = 16;

    private FederationRules() {
    }

    /**
     * Сетевое имя: {@code <префикс>:<узел владельца>:<fingerprint>}.
     *
     * Fingerprint считается от {@code kind|home|id}: ни соль, ни случайное число не
     * участвуют, поэтому повторный расчёт для той же линии даёт то же имя.
     */
    public static String networkIdFor(FederationSubjectKind kind, String homeNodeId, UUID localId) {
        if (kind == null || homeNodeId == null || homeNodeId.isBlank() || localId == null) {
            throw new IllegalArgumentException("сетевое имя нельзя посчитать без узла и линии");
        }
        String material = kind.name() + "|" + homeNodeId.trim() + "|" + localId;
        return kind.prefix() + ":" + homeNodeId.trim() + ":" + fingerprint(material);
    }

    private static String fingerprint(String material) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return hex.substring(0, FINGERPRINT_LENGTH);
        } catch (Exception e) {
            throw new IllegalStateException("нечем посчитать сетевое имя", e);
        }
    }

    /** Это запись нашего узла? Ориентир — home_node_id. */
    public static boolean ownedHere(ProjectFederationIdentity identity, String localNodeId) {
        return identity != null && identity.getHomeNodeId() != null
                && localNodeId != null && identity.getHomeNodeId().equals(localNodeId);
    }

    public static FederationOwnership ownershipFor(String homeNodeId, String localNodeId) {
        return homeNodeId != null && homeNodeId.equals(localNodeId)
                ? FederationOwnership.OWNER : FederationOwnership.MIRROR;
    }

    /** Переписывать содержимое разрешено только владельцу. */
    public static boolean mayRewrite(ProjectFederationIdentity identity, String localNodeId) {
        return ownedHere(identity, localNodeId);
    }
}
