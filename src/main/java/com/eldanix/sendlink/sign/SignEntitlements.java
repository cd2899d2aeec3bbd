package com.eldanix.sendlink.sign;

import java.util.UUID;

/**
 * Решает, доступна ли владельцу документа доставка кодов подписи без ограничения квоты.
 */
public interface SignEntitlements {

    /**
     * {@code true} — у владельца документа {@code quotaKey} платный тариф без ограничения;
     * {@code false} — бесплатный тариф.
     */
    boolean unlimited(String quotaKey, UUID ownerUserId);

    /**
     * URL страницы апгрейда для владельца или null. По умолчанию null.
     */
    default String upgradeUrl(UUID ownerUserId) { return null; }

    /** По умолчанию: всегда бесплатный тариф. */
    SignEntitlements FREE = (quotaKey, ownerUserId) -> false;
}
