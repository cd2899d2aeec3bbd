package com.eldanix.license.paid;

import com.eldanix.license.IssueLicenseRequest;
import com.eldanix.license.IssueLicenseResponse;
import com.eldanix.license.LicenseIssuerClient;
import com.eldanix.model.User;
import com.eldanix.model.UserLicenseEntity;
import com.eldanix.model.UserLicenseKind;
import com.eldanix.model.UserLicenseStatus;
import com.eldanix.repository.UserLicenseRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Применяет платную (Stripe) подписку к лицензиям пользователя.
 *
 * <p>Связывает событие подписки с пользователем, выпускает лицензионный ключ через {@link LicenseIssuerClient} и
 * сохраняет его. При {@code plan} null/неизвестном активный ключ подписки становится REVOKED.
 */
@Profile("server")
@Service
public class PaidLicenseService {

    public record Outcome(boolean ok, String message, String keyId, UUID userId) {}

    /** Запас, добавляемый к концу оплаченного периода Stripe. */
    static final Duration GRACE = Duration.ofDays(7);
    /** Срок лицензии, когда конец периода подписки не пришёл: ключ всегда выпускается со сроком. */
    static final Duration DEFAULT_TERM = Duration.ofDays(40);

    /** Desktop-продукты, которые открывает платная подписка. */
    static final java.util.List<String> PAID_PRODUCTS = java.util.List.of("desktop", "a4", "f1");

    /** Префикс {@code source} ключей, выпущенных этой подсистемой — по нему находятся только свои ключи. */
    static final String SOURCE_PREFIX = "STRIPE";

    /** Роль владельца рабочего пространства. */
    private static final String OWNER_ROLE = "mO";

    private final UserRepository users;
    private final UserWorkspaceMembershipRepository memberships;
    private final UserLicenseRepository licenses;
    private final LicenseIssuerClient issuer;

    public PaidLicenseService(UserRepository users,
                              UserWorkspaceMembershipRepository memberships,
                              UserLicenseRepository licenses,
                              LicenseIssuerClient issuer) {
        this.users = users;
        this.memberships = memberships;
        this.licenses = licenses;
        this.issuer = issuer;
    }

    /**
     * Применяет состояние подписки рабочего пространства.
     *
     * @param workspaceId     рабочее пространство с подпиской (резерв для поиска владельца)
     * @param plan            Stripe-тариф или null → не оплачено
     * @param customerEmail   почта плательщика (основной способ найти пользователя)
     * @param subscriptionId  для трассировки в {@code source} ключа
     * @param currentPeriodEndUnix unix-сек конца оплаченного периода или null — тогда срок {@link #DEFAULT_TERM}
     * @param device          профиль устройства для ключа; может быть null
     */
    @Transactional
    public Outcome apply(UUID workspaceId, String plan, String customerEmail, String subscriptionId,
                         Long currentPeriodEndUnix, Map<String, Object> device) {
        // Computed first, but acted on only after the user lookup. A cancel or unknown plan
        // therefore still needs a resolvable user.
        String edition = editionOf(plan);

        // Связать событие с пользователем: сначала по почте плательщика, затем — владелец рабочего пространства.
        Optional<User> user = resolveUser(workspaceId, customerEmail);
        if (user.isEmpty()) {
            return new Outcome(false, "no user for workspace " + workspaceId + " / " + customerEmail, null, null);
        }
        UUID userId = user.get().getId();
        Instant now = Instant.now();

        // Отмена/неизвестный тариф: отозвать активный Stripe-ключ, ничего не выпуская.
        if (edition == null) {
            // Revocation makes no issuer call. A count of 0, when no active STRIPE key is left, is
            // still reported as ok.
            int revoked = 0;
            for (UserLicenseEntity e : activeStripeKeys(userId, now)) {
                e.setStatus(UserLicenseStatus.REVOKED);
                licenses.save(e);
                revoked++;
            }
            return new Outcome(true, "revoked " + revoked, null, userId);
        }

        // Прежний активный Stripe-ключ помечается EXPIRED перед выпуском нового.
        for (UserLicenseEntity e : activeStripeKeys(userId, now)) {
            // EXPIRED marks a key replaced by a newer one, as opposed to REVOKED on cancel. If
            // issue throws an unchecked exception, the transaction rolls back and the old key
            // stays ACTIVE.
            e.setStatus(UserLicenseStatus.EXPIRED);
            licenses.save(e);
        }
        // Срок = конец оплаченного периода + GRACE, иначе now + DEFAULT_TERM.
        Instant expiresAt = currentPeriodEndUnix != null && currentPeriodEndUnix > 0
                ? Instant.ofEpochSecond(currentPeriodEndUnix).plus(GRACE)
                : now.plus(DEFAULT_TERM);

        // Выпустить новый ключ у лицензионного сервиса.
        IssueLicenseRequest req = new IssueLicenseRequest();
        // The key is bound to the user id, the same id later used to find and replace it.
        req.subject = userId.toString();
        req.edition = edition;
        req.features = java.util.List.of("stripe", "pro");
        req.products = PAID_PRODUCTS;
        // Example: a period end of 1000 seconds gives that instant plus 7 days. A null, 0 or
        // negative end gives now plus 40 days.
        req.expiresAt = expiresAt;
        req.hw = device;
        req.maxSessions = 10;
        IssueLicenseResponse resp = issuer.issue(req);

        // Сохранить выпущенный ключ; срок — от issuer'а, если он его вернул.
        UserLicenseEntity e = new UserLicenseEntity();
        e.setUserId(userId);
        e.setKind(UserLicenseKind.PAID);
        e.setStatus(UserLicenseStatus.ACTIVE);
        e.setIssuedAt(now);
        // An expiry returned by the issuer overrides the computed one, so the stored expiry need
        // not equal period end plus GRACE.
        e.setExpiresAt(resp.expiresAt != null ? resp.expiresAt : expiresAt);
        e.setJti(resp.jti);
        e.setKid(resp.kid);
        e.setLicenseJws(resp.license);
        // The source is "STRIPE:" plus the subscription id, or bare "STRIPE". Both pass the prefix
        // filter used to find this subsystem's keys.
        e.setSource(subscriptionId != null && !subscriptionId.isBlank() ? SOURCE_PREFIX + ":" + subscriptionId : SOURCE_PREFIX);
        licenses.save(e);
        return new Outcome(true, "issued " + edition, resp.jti, userId);
    }

    /**
     * Stripe-тариф → edition лицензии. null ⇒ не платный.
     */
    static String editionOf(String plan) {
        // Trimming and ROOT upper-casing map " paid " and "Plus" both to plus. Null and blank
        // become "" and fall to default.
        String p = plan == null ? "" : plan.trim().toUpperCase(Locale.ROOT);
        return switch (p) {
            case "PAID", "PLUS" -> "plus";
            case "PRO" -> "pro";
            case "BUSINESS" -> "business";
            case "ENTERPRISE" -> "enterprise";
            default -> null; // бесплатный / неизвестный → не платный
        };
    }

    /**
     * Найти пользователя. Основной путь — почта плательщика: берётся первый из упорядоченной выборки по email.
     * Резерв — владелец рабочего пространства. Если ничего — пусто.
     */
    private Optional<User> resolveUser(UUID workspaceId, String customerEmail) {
        if (customerEmail != null && !customerEmail.isBlank()) {
            // The email is lower-cased before the ignore-case query. With several matches, the
            // first in the repository's order wins.
            List<User> byEmail = users.findAllByEmailIgnoreCaseOrdered(customerEmail.trim().toLowerCase(Locale.ROOT));
            if (!byEmail.isEmpty()) {
                return Optional.of(byEmail.get(0));
            }
        }
        // The owner fallback needs a workspace id. Without it, an unmatched email ends the lookup
        // empty.
        if (workspaceId == null) return Optional.empty();
        // Only non-deleted memberships with role "mO" count, and the first one found is used. A
        // membership whose user record is missing also yields empty.
        return memberships.findByWorkspaceIdAndDeletedFalse(workspaceId).stream()
                .filter(m -> OWNER_ROLE.equals(m.getRoleType()))
                .findFirst()
                .flatMap(m -> users.findById(m.getUserId()));
    }

    /** Активный PAID-ключ пользователя с самым поздним сроком, если его {@code source} начинается с {@value #SOURCE_PREFIX}. */
    private List<UserLicenseEntity> activeStripeKeys(UUID userId, Instant now) {
        // Only ACTIVE PAID keys expiring after now are considered. ACTIVE rows whose expiry has
        // already passed are left untouched by both revoke and replace.
        return licenses.findFirstByUserIdAndKindAndStatusAndExpiresAtAfterOrderByExpiresAtDesc(
                        userId, UserLicenseKind.PAID, UserLicenseStatus.ACTIVE, now).stream()
                .filter(e -> e.getSource() != null && e.getSource().startsWith(SOURCE_PREFIX))
                .toList();
    }
}
