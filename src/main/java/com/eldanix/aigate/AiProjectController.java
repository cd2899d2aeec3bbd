/*
 * Serves one project's compute account over three endpoints: a read-only snapshot of balance,
 * prices and orders, a price breakdown for a proposed amount, and a top-up that creates an order
 * and starts its payment. Each handler checks permissions first, then resolves the accepting
 * installation from the configured self-installation id. When no installation resolves, the
 * acceptor is null: prices are computed with a null acceptor id and the top-up refuses outright.
 * Viewing needs the workspace VIEW right, while buying needs one of three effective roles.
 */
package com.eldanix.aigate;

import com.eldanix.model.AccessRight;
import com.eldanix.model.RoleType;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Счёт проекта и покупка для него вычислений.
 *
 * <p>Принимающий — сама эта установка. Смотреть счёт может любой участник с правом чтения,
 * покупать — только роли, допущенные в {@link #mayBuy}.</p>
 */
@RestController
@RequestMapping("/v1/ai/project/{workspaceId}")
@Profile("!desktop")
public class AiProjectController {

    /** Код отказа при недостатке прав на покупку. */
    static final String TOPUP_FORBIDDEN = "AI_TOPUP_FORBIDDEN";

    private final AccessManager access;
    private final AiProjectAccounts projects;
    private final AiPurchases purchases;
    private final AiGateInstallationRepository installations;
    private final AiGateUsageRepository usages;
    private final AiGateLimits limits;
    /**
     * Injected from ai.gate.self-installation-id with an empty default. It is looked up again on
     * every request, so the acceptor follows the installation repository's current contents.
     */
    private final String selfInstallationId;

    public AiProjectController(
            AccessManager access,
            AiProjectAccounts projects,
            AiPurchases purchases,
            AiGateInstallationRepository installations,
            AiGateUsageRepository usages,
            AiGateLimits limits,
            @Value("${ai.gate.self-installation-id:}") String selfInstallationId) {
        this.access = access;
        this.projects = projects;
        this.purchases = purchases;
        this.installations = installations;
        this.usages = usages;
        this.limits = limits;
        this.selfInstallationId = selfInstallationId;
    }

    /**
     * Остаток проекта, цены, минимальное пополнение и список заказов одним снимком.
     */
    @GetMapping("/ai-account")
    @Operation(summary = "Остаток проекта, цена токенов, минимальное пополнение и операции")
    public ResponseEntity<?> account(@PathVariable UUID workspaceId,
                                     @CurrentUser UserPrincipal currentUser) {
        // The permission check runs before any lookup, so an unauthorised caller gets a bare 403
        // and learns nothing about the account.
        if (!mayView(currentUser, workspaceId)) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        AiGateInstallation acceptor = selfInstallation();
        UUID acceptorId = acceptor == null ? null : acceptor.getId();
        Map<String, Object> body = new LinkedHashMap<>();
        // A project with no account record still gets a full snapshot: balance 0, funded false and
        // status ACTIVE.
        AiProjectAccount account = projects.find(workspaceId).orElse(null);
        body.put("balanceMicroUsd", account == null ? 0L : account.getBalanceMicroUsd());
        body.put("funded", account != null && account.isFunded());
        body.put("status", account == null ? "ACTIVE" : account.getStatus());
        // Месячный токенный лимит и сколько из него уже выбрано за текущий месяц.
        body.put("quotaTokensMonth", account == null ? null : account.getQuotaTokensMonth());
        // Usage comes from the limits component, not from the account, so it is reported even when
        // the account record is absent.
        body.put("quotaUsedTokensMonth", limits.projectTokensThisMonth(workspaceId));
        body.put("userPriceMicroUsdPerM", projects.userPricePerMillion(workspaceId, acceptorId));
        body.put("free", projects.isFree(workspaceId));
        body.put("sellingConfigured", acceptor != null);
        body.put("basePriceMicroUsdPerM", projects.basePricePerMillion(acceptorId));
        body.put("minTopUpMicroUsd", projects.minTopUpMicroUsd(workspaceId));
        body.put("currency", "USD");
        body.put("tokensLeft", tokensLeft(account, workspaceId, acceptorId));
        // Orders keep the order the service returns. Each one costs two further lookups in
        // orderView, for refunds and the succeeded payment.
        body.put("orders", purchases.ordersOfProject(workspaceId).stream().map(this::orderView).toList());
        return ResponseEntity.ok(body);
    }

    /**
     * Состав покупки на заданную сумму: объём, цена ресурса и наценка установки по отдельности.
     */
    @GetMapping("/ai-offer")
    @Operation(summary = "Что человек получит за свои деньги",
               description = "Состав показывается разложенным до оплаты: объём, цена ресурса и наценка установки. "
               + "Итогом одной строкой этот вопрос не закрывается.")
    public ResponseEntity<?> offer(@PathVariable UUID workspaceId,
                                   @RequestParam long amountMicroUsd,
                                   @CurrentUser UserPrincipal currentUser) {
        if (!mayView(currentUser, workspaceId)) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        AiGateInstallation acceptor = selfInstallation();
        // The amount is passed through unvalidated; a negative or zero value reaches offerFor as
        // is.
        AiProjectAccounts.Offer offer = projects.offerFor(workspaceId,
                acceptor == null ? null : acceptor.getId(), amountMicroUsd);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("amountMicroUsd", offer.amountMicroUsd());
        body.put("tokens", offer.tokens());
        body.put("userPriceMicroUsdPerM", offer.userPriceMicroUsdPerMillion());
        body.put("basePriceMicroUsdPerM", offer.basePriceMicroUsdPerMillion());
        body.put("acceptorMarkupMicroUsd", offer.acceptorMarkupMicroUsd());
        body.put("minTopUpMicroUsd", offer.minTopUpMicroUsd());
        body.put("currency", offer.currency());
        body.put("free", offer.free());
        body.put("sellingConfigured", acceptor != null);
        // Сумма меньше минимального пополнения; для бесплатного проекта минимума нет.
        body.put("belowMinimum", !offer.free() && offer.amountMicroUsd() < offer.minTopUpMicroUsd());
        return ResponseEntity.ok(body);
    }

    /**
     * Покупка для проекта. Принимающий определяется сервером, а не берётся из запроса.
     */
    @PostMapping("/ai-topup")
    @Operation(summary = "Пополнить баланс проекта",
               description = "Повторная попытка не заводит второй заказ: неудачная оплата — обычное дело, "
               + "а два заказа на одну покупку однажды начислятся оба.")
    public ResponseEntity<?> topUp(@PathVariable UUID workspaceId,
                                   @RequestBody Map<String, Object> body,
                                   @CurrentUser UserPrincipal currentUser,
                                   HttpServletRequest request) {
        // The role check is stricter than the VIEW check, so a viewer may see offers but still be
        // refused here. The code field lets clients tell this refusal apart from other errors.
        if (!mayBuy(currentUser, workspaceId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of(
                    "code", TOPUP_FORBIDDEN,
                    "error", "покупать вычисления может владелец или администратор пространства"));
        }
        AiGateInstallation acceptor = selfInstallation();
        // Returns 503 before the body is parsed, so no order is created when selling has no
        // acceptor.
        if (acceptor == null) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                    "error", "продажа вычислений на этом узле не настроена"));
        }
        // A missing, blank or non-numeric amount becomes 0 here; rejecting it is left to
        // createProjectOrder.
        long amountMicroUsd = number(body.get("amountMicroUsd"));
        // Blank email and method become null rather than empty strings.
        String buyerEmail = text(body.get("email"));
        String requestedMethod = text(body.get("method"));
        try {
            // currentUser is non-null here because mayBuy rejects null. The order is created
            // before the payment, and the payment attempt is tied to that order.
            AiPurchaseOrder order = purchases.createProjectOrder(workspaceId, acceptor,
                    amountMicroUsd, buyerEmail, String.valueOf(currentUser.getId()));
            AiPaymentTransaction payment = purchases.startPayment(order, requestedMethod);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("orderId", order.getId());
            answer.put("orderNumber", order.getOrderNumber());
            answer.put("tokens", order.getTokens());
            answer.put("amountMicroUsd", order.getTotalAmountMicroUsd());
            answer.put("paymentUrl", payment.getPaymentUrl());
            answer.put("attemptNo", payment.getAttemptNo());
            return ResponseEntity.ok(answer);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of("error", e.getMessage()));
        } catch (RuntimeException e) {
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(Map.of(
                    "error", "платёжка не ответила: " + e.getMessage()));
        }
    }

    /**
     * Сколько токенов хватит на остаток баланса по текущей цене.
     *
     * <p>У бесплатного проекта остатка в деньгах нет, поэтому для него возвращается null.</p>
     */
    private Long tokensLeft(AiProjectAccount account, UUID workspaceId, UUID acceptorId) {
        // Free projects return null even when the account is missing, so the free check comes
        // first.
        if (projects.isFree(workspaceId)) return null;
        if (account == null || !account.isFunded()) return 0L;
        long price = projects.userPricePerMillion(workspaceId, acceptorId);
        // Guards the division below against a zero or negative price.
        if (price <= 0) return 0L;
        long remainingUsd = account.getBalanceMicroUsd();
        // Example: a balance of 2500000 micro-USD at 500000 per million gives 2500000 × 1000000 /
        // 500000 = 5000000 tokens. A negative balance yields a negative quotient, which max clamps
        // to 0.
        return Math.max(0L, Math.floorDiv(remainingUsd * 1_000_000L, price));
    }

    private AiGateInstallation selfInstallation() {
        // The lookup is delegated to AiPurchases. An empty result is turned into null, which each
        // caller reads as selling not configured.
        return AiPurchases.selfInstallationOf(installations, selfInstallationId).orElse(null);
    }

    /** Смотреть счёт может любой, у кого есть право чтения пространства. */
    private boolean mayView(UserPrincipal user, UUID workspaceId) {
        // The permission check takes the user id as a string, while the role lookups below take it
        // unconverted.
        return user != null && access.hasPermission(String.valueOf(user.getId()), workspaceId, AccessRight.VIEW);
    }

    /** Право управления: только роли mO и mSO. */
    private boolean mayManage(UserPrincipal user, UUID workspaceId) {
        if (user == null) return false;
        // Only the effective role counts; a null role matches neither constant and denies.
        RoleType role = access.getEffectiveRoleType(user.getId(), workspaceId);
        return role == RoleType.mO || role == RoleType.mSO;
    }

    /** Покупать могут роли mO, mSO и mA. */
    private boolean mayBuy(UserPrincipal user, UUID workspaceId) {
        if (user == null) return false;
        // Same role lookup as mayManage, widened by mA; a null role denies.
        RoleType role = access.getEffectiveRoleType(user.getId(), workspaceId);
        return role == RoleType.mO || role == RoleType.mSO || role == RoleType.mA;
    }

    private Map<String, Object> orderView(AiPurchaseOrder order) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", order.getId());
        item.put("orderNumber", order.getOrderNumber());
        item.put("tokens", order.getTokens());
        item.put("amountMicroUsd", order.getTotalAmountMicroUsd());
        // Refunds are looked up per order, so the field reflects refunds recorded separately from
        // the order row.
        item.put("refundedMicroUsd", purchases.refundedFor(order.getId()));
        // Идентификатор успешного платежа или null, если его нет. Email заказа сюда не попадает.
        item.put("paymentId", purchases.succeededPaymentOf(order.getId()).orElse(null));
        item.put("status", order.getStatus());
        item.put("createdAt", order.getCreatedAt());
        return item;
    }

    private static String text(Object value) {
        // Example: "  CARD " becomes "CARD". A string of only spaces becomes null.
        return value != null && !value.toString().isBlank() ? value.toString().trim() : null;
    }

    private static long number(Object value) {
        Long number = nullableNumber(value);
        // Collapses absent and unparseable values to 0 for callers that need a primitive.
        return number == null ? 0 : number;
    }

    /**
     * Пустое или нечисловое значение даёт null, а не ноль.
     */
    private static Long nullableNumber(Object value) {
        // Numeric JSON values are converted directly, and a fractional value is truncated, so 12.9
        // gives 12.
        if (value instanceof Number n) return n.longValue();
        if (value == null || value.toString().isBlank()) return null;
        try {
            // Only whole-number text parses: "42" gives 42, while "4.2" or "abc" fail and yield
            // null.
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
