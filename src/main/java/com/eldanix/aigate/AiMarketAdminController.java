/*
 * Serves an admin-only REST API under /v1/ai-gate/admin/market that is active outside the desktop
 * profile and covers markup rules, price quotes, purchase orders, payments, lots, the ledger,
 * settlement periods and withdrawal requests. Every handler first asks NetworkAdminGuard whether
 * the request comes from an admin and answers 403 with an empty body if not. It then delegates to
 * AiMarkupRules, AiPurchases, AiSettlement, AiLedger or the installation repository and renders
 * the result as an insertion-ordered map. Loose JSON bodies are read through the uuid, text and
 * number helpers, which fall back to empty, null or defaults instead of throwing. Most handlers
 * map collaborator exceptions to statuses: IllegalArgumentException to 400 and
 * IllegalStateException to 409, except in pay.
 */
package com.eldanix.aigate;

import com.eldanix.network.NetworkAdminGuard;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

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
 * Единая витрина администратора торговой площадки ресурсов: наценка,
 * торговые операции, расчётные периоды и выводы денег.
 */
@RestController
@RequestMapping("/v1/ai-gate/admin/market")
@Profile("!desktop")
public class AiMarketAdminController {

    /**
     * Checks admin access at the top of every handler, and supplies the subject string recorded as
     * the actor by save, createOrder, creditManually, confirm, submit and the withdrawal
     * transitions.
     */
    private final NetworkAdminGuard adminGuard;
    /**
     * Resolves acceptorId to an installation in quote and createOrder; an unknown id produces 404
     * before any purchase logic runs.
     */
    private final AiGateInstallationRepository installations;
    private final AiMarkupRules markupRules;
    /**
     * Read directly only by ledgerView, for the commission balance, the imbalance figure and the
     * recent entries.
     */
    private final AiLedger ledger;
    private final AiPurchases purchases;
    /**
     * Owns periods, withdrawals and the donor income figures; both ledgerView and withdrawals read
     * pendingIncome, availableForWithdrawal and reserved from it.
     */
    private final AiSettlement settlement;

    /**
     * A single constructor, so Spring injects all six collaborators through it and the fields can
     * stay final.
     */
    public AiMarketAdminController(NetworkAdminGuard adminGuard, AiGateInstallationRepository installations,
                                   AiMarkupRules markupRules, AiLedger ledger, AiPurchases purchases,
                                   AiSettlement settlement) {
        this.adminGuard = adminGuard;
        this.installations = installations;
        this.markupRules = markupRules;
        this.ledger = ledger;
        this.purchases = purchases;
        this.settlement = settlement;
    }

    // ---- наценка --------------------------------------------------------

    @GetMapping("/markup")
    @Operation(summary = "Правила наценки Администратора")
    public ResponseEntity<?> markup(HttpServletRequest request) {
        // The guard runs before any collaborator is touched, so a non-admin request reads and
        // changes nothing; every other handler repeats this same check as its first step.
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // Each rule passes through ruleView, and the list keeps the order that all() returns.
        return ResponseEntity.ok(markupRules.all().stream().map(AiMarketAdminController::ruleView).toList());
    }

    @PostMapping("/markup")
    @Operation(summary = "Задать правило наценки",
            description = "Адресное правило точнее общего и побеждает при любом приоритете: "
                    + "иначе индивидуальные условия отменялись бы общим правилом, поставленным выше по невнимательности.")
    public ResponseEntity<?> saveMarkup(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        try {
            // A parseable id that matches a stored rule updates that rule in place; a missing,
            // malformed or unknown id falls through to a new AiMarkupRule, so no 404 is possible
            // here.
            AiMarkupRule rule = uuid(body.get("id")).flatMap(markupRules::byId).orElseGet(AiMarkupRule::new);
            // Every field below is overwritten from the body, so an update must resend all of
            // them; an omitted acceptorId becomes null and omitted settings return to their
            // defaults.
            rule.setAcceptorId(uuid(body.get("acceptorId")).orElse(null));
            // scope throws IllegalArgumentException for anything other than ADMIN or
            // ACCEPTOR_USER, and the catch below turns that into a 400.
            rule.setScope(scope(body.get("scope")));
            rule.setType(text(body.get("type"), "PERCENT"));
            // The long from number is narrowed with intValue, so it keeps only the low 32 bits; a
            // JSON number 12.7 arrives as 12, while the string "12.7" fails parsing and clears the
            // value to null.
            rule.setPercentBp(number(body.get("percentBp")) == null ? null : Integer.valueOf(number(body.get("percentBp")).intValue()));
            rule.setFixedMicroUsdPerMillion(number(body.get("fixedMicroUsdPerM")));
            Long priority = number(body.get("priority"));
            // A missing or unparseable priority becomes 100.
            rule.setPriority(priority == null ? 100 : priority.intValue());
            rule.setStatus(text(body.get("status"), "ACTIVE"));
            // The view is built from the rule that save returns, not from the local object, so any
            // values save fills in (such as setBy or updatedAt) appear in the response.
            return ResponseEntity.ok(ruleView(markupRules.save(rule, adminGuard.subject(request))));
        } catch (IllegalArgumentException wrong) {
            return ResponseEntity.badRequest().body(Map.of("error", wrong.getMessage()));
        }
    }

    // ---- торговые операции ---------------------------------------------

    @GetMapping("/quote")
    @Operation(summary = "Состав цены до оплаты",
            description = "Покупатель обязан видеть, сколько из суммы — цена ресурса, а сколько наценка площадки, "
                    + "прежде чем нажмёт «Оплатить».")
    public ResponseEntity<?> quote(HttpServletRequest request, @RequestParam UUID acceptorId,
                                   @RequestParam(defaultValue = "1000000") long tokens) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // With no tokens parameter the quote is for 1,000,000 tokens; an unknown acceptor gives
        // 404, and exceptions from purchases.quote are not caught here.
        return installations.findById(acceptorId)
                .map(acceptor -> ResponseEntity.ok(quoteView(purchases.quote(acceptor, tokens))))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @PostMapping("/orders")
    @Operation(summary = "Завести заказ на покупку вычислений")
    public ResponseEntity<?> createOrder(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        UUID acceptorId = uuid(body.get("acceptorId")).orElse(null);
        // Unlike saveMarkup, a buyer is required, and a blank or malformed acceptorId is reported
        // as 400 before any lookup.
        if (acceptorId == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "не указан покупатель"));
        }
        // A missing or unparseable tokens value is passed on as 0, and whether 0 is allowed is
        // decided by createOrder.
        Long tokens = number(body.get("tokens"));
        return installations.findById(acceptorId).map(acceptor -> {
            try {
                // A blank idempotencyKey reaches createOrder as null.
                AiPurchaseOrder order = purchases.createOrder(acceptor, tokens == null ? 0 : tokens,
                        text(body.get("idempotencyKey"), null), adminGuard.subject(request));
                return ResponseEntity.ok(orderView(order));
            } catch (IllegalArgumentException wrong) {
                // The cast widens the error body to Object so that both branches of the lambda
                // produce one ResponseEntity type, which lets the map and orElseGet chain compile.
                return ResponseEntity.badRequest().body((Object) Map.of("error", wrong.getMessage()));
            }
        }).orElseGet(() -> ResponseEntity.notFound().build());
    }

    @GetMapping("/orders")
    @Operation(summary = "Последние заказы")
    public ResponseEntity<?> orders(HttpServletRequest request) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // Renders whatever recentOrders returns; the size and order of that list are decided
        // there.
        return ResponseEntity.ok(purchases.recentOrders().stream().map(AiMarketAdminController::orderView).toList());
    }

    @PostMapping("/orders/{id}/pay")
    @Operation(summary = "Ссылка на оплату заказа")
    public ResponseEntity<?> pay(HttpServletRequest request, @PathVariable UUID id,
                                 @RequestBody(required = false) Map<String, Object> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // An unknown order id gives 404 without any attempt to start a payment.
        return purchases.orderById(id).map(order -> {
            try {
                // The body is optional, so a missing body, missing method or blank method all
                // reach startPayment as null.
                AiPaymentTransaction payment = purchases.startPayment(order,
                        text(body == null ? null : body.get("method"), null));
                return ResponseEntity.ok(paymentView(payment));
            } catch (IllegalStateException unavailable) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body(Map.of("error", unavailable.getMessage()));
            } catch (RuntimeException failure) {
                return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                        .body(Map.of("error", "платёжка не ответила: " + failure.getMessage()));
            }
        }).orElseGet(() -> ResponseEntity.notFound().build());
    }

    @PostMapping("/orders/{id}/credit")
    @Operation(summary = "Зачесть оплату вручную",
            description = "Деньги пришли мимо платёжки — по счёту или переводом. Учесть их надо так же: "
                    + "заказ, платёж, лот и проводка, иначе баланс и журнал разойдутся.")
    public ResponseEntity<?> credit(HttpServletRequest request, @PathVariable UUID id) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // Exceptions from creditManually are not caught here, so they leave the handler to
        // Spring's default error handling.
        return purchases.orderById(id)
                .map(order -> ResponseEntity.ok(paymentView(purchases.creditManually(order, adminGuard.subject(request)))))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    // ---- платежи и лоты -------------------------------------------------

    @GetMapping("/payments")
    @Operation(summary = "Последние платежи")
    public ResponseEntity<?> payments(HttpServletRequest request) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        return ResponseEntity.ok(purchases.recentPayments().stream().map(AiMarketAdminController::paymentView).toList());
    }

    @PostMapping("/payments/{id}/confirm")
    @Operation(summary = "Подтвердить платёж",
            description = "Повтор ничего не меняет: за один платёж второго пакета не бывает.")
    public ResponseEntity<?> confirmPayment(HttpServletRequest request, @PathVariable UUID id) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // applyPaid runs before the lookup and gets the id whether or not the payment exists, so a
        // 404 is decided only afterwards by paymentById; the reason text records the admin
        // subject.
        purchases.applyPaid(id, "подтверждено вручную, " + adminGuard.subject(request));
        return purchases.paymentById(id).map(payment -> ResponseEntity.ok(paymentView(payment)))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @GetMapping("/lots")
    @Operation(summary = "Купленные лоты покупателя")
    public ResponseEntity<?> lots(HttpServletRequest request, @RequestParam UUID acceptorId) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // acceptorId is not checked against installations, so an unknown buyer simply gets
        // whatever lotsOf returns.
        return ResponseEntity.ok(purchases.lotsOf(acceptorId).stream().map(lot -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", lot.getId());
            item.put("grantedTokens", lot.getGrantedTokens());
            item.put("consumedTokens", lot.getConsumedTokens());
            // remainingTokens is computed by the lot itself, not read from a stored field.
            item.put("remainingTokens", lot.remainingTokens());
            item.put("source", lot.getSource());
            item.put("status", lot.getStatus());
            item.put("expiresAt", lot.getExpiresAt());
            item.put("createdAt", lot.getCreatedAt());
            return item;
        }).toList());
    }

    // ---- журнал и счета -------------------------------------------------

    @GetMapping("/ledger")
    @Operation(summary = "Журнал проводок и остатки счетов",
            description = "Расхождение ноль означает, что сумма дебетов равна сумме кредитов. Не ноль — потеряна либо проводка, либо деньги, "
                    + "и это надо искать сегодня, а не в конце квартала.")
    public ResponseEntity<?> ledgerView(HttpServletRequest request) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // LinkedHashMap keeps the keys in the order accounts, imbalanceMicroUsd, entries, and does
        // the same inside each entry.
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> accounts = new LinkedHashMap<>();
        // The three donor figures come from settlement; withdrawals shows the same calls under
        // shorter key names.
        accounts.put("donorPendingMicroUsd", settlement.pendingIncome());
        accounts.put("donorPayableMicroUsd", settlement.availableForWithdrawal());
        accounts.put("donorReservedMicroUsd", settlement.reserved());
        // The commission balance is read from the ledger account PLATFORM_COMMISSION, with null as
        // the second argument.
        accounts.put("platformCommissionMicroUsd", ledger.balanceOf("PLATFORM_COMMISSION", null));
        answer.put("accounts", accounts);
        answer.put("imbalanceMicroUsd", ledger.imbalance());
        answer.put("entries", ledger.recent().stream().map(entry -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", entry.getId());
            item.put("operationId", entry.getOperationId());
            item.put("account", entry.getAccount());
            item.put("accountRef", entry.getAccountRef());
            item.put("direction", entry.getDirection());
            item.put("amountMicroUsd", entry.getAmountMicroUsd());
            item.put("operationType", entry.getOperationType());
            item.put("objectType", entry.getObjectType());
            item.put("objectId", entry.getObjectId());
            item.put("reversalOf", entry.getReversalOf());
            item.put("createdAt", entry.getCreatedAt());
            return item;
        }).toList());
        return ResponseEntity.ok(answer);
    }

    @GetMapping("/periods")
    @Operation(summary = "Расчётные периоды")
    public ResponseEntity<?> periods(HttpServletRequest request) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        return ResponseEntity.ok(settlement.allPeriods().stream().map(AiMarketAdminController::periodView).toList());
    }

    @PostMapping("/periods/close")
    @Operation(summary = "Закрыть расчётный период")
    public ResponseEntity<?> closePeriod(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        try {
            // A missing from or to becomes an empty string, and LocalDate.parse then throws
            // DateTimeParseException, so the caller gets a 400; dates must be in ISO-8601 local
            // date form.
            LocalDate from = LocalDate.parse(text(body.get("from"), ""));
            LocalDate to = LocalDate.parse(text(body.get("to"), ""));
            return ResponseEntity.ok(periodView(settlement.closePeriod(from, to)));
        } catch (IllegalArgumentException | DateTimeParseException wrong) {
            return ResponseEntity.badRequest().body(Map.of("error", wrong.getMessage()));
        } catch (IllegalStateException already) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of("error", already.getMessage()));
        }
    }

    @PostMapping("/periods/{id}/confirm")
    @Operation(summary = "Подтвердить период", description = "Ровно здесь начисленный доход становится доступным к выводу.")
    public ResponseEntity<?> confirmPeriod(HttpServletRequest request, @PathVariable UUID id) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        try {
            // The admin subject is passed as the confirmer, and exceptions map the same way as in
            // closePeriod: 400 for invalid input and 409 for a state conflict.
            return ResponseEntity.ok(periodView(settlement.confirm(id, adminGuard.subject(request))));
        } catch (IllegalArgumentException wrong) {
            return ResponseEntity.badRequest().body(Map.of("error", wrong.getMessage()));
        } catch (IllegalStateException already) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of("error", already.getMessage()));
        }
    }

    @PostMapping("/periods/{id}/dispute")
    @Operation(summary = "Оспорить период")
    public ResponseEntity<?> disputePeriod(HttpServletRequest request, @PathVariable UUID id,
                                           @RequestBody(required = false) Map<String, Object> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        try {
            // The body is optional; a missing body or reason is passed as an empty string rather
            // than null.
            return ResponseEntity.ok(periodView(settlement.dispute(id, text(body == null ? null : body.get("reason"), ""))));
        } catch (IllegalArgumentException wrong) {
            return ResponseEntity.badRequest().body(Map.of("error", wrong.getMessage()));
        } catch (IllegalStateException already) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of("error", already.getMessage()));
        }
    }

    // ---- выводы ---------------------------------------------------------

    @GetMapping("/withdrawals")
    @Operation(summary = "Заявки на вывод и состояние дохода")
    public ResponseEntity<?> withdrawals(HttpServletRequest request) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        // The same three settlement figures as in ledgerView, placed next to the full list of
        // withdrawal requests.
        answer.put("pendingMicroUsd", settlement.pendingIncome());
        answer.put("availableMicroUsd", settlement.availableForWithdrawal());
        answer.put("reservedMicroUsd", settlement.reserved());
        answer.put("requests", settlement.allWithdrawals().stream().map(AiMarketAdminController::withdrawalView).toList());
        return ResponseEntity.ok(answer);
    }

    @PostMapping("/withdrawals")
    @Operation(summary = "Подать заявку на вывод",
            description = "Сумма резервируется здесь же: две заявки подряд не должны увести один остаток дважды.")
    public ResponseEntity<?> submitWithdrawal(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // A missing or unparseable amount becomes 0, and rejecting it is left to
        // settlement.submit.
        Long amount = number(body.get("amountMicroUsd"));
        try {
            // A blank beneficiary, account or bank name reaches submit as null.
            AiWithdrawalRequest created = settlement.submit(amount == null ? 0 : amount,
                    text(body.get("beneficiaryName"), null), text(body.get("accountMasked"), null),
                    text(body.get("bankName"), null), adminGuard.subject(request));
            return ResponseEntity.ok(withdrawalView(created));
        } catch (IllegalArgumentException wrong) {
            return ResponseEntity.badRequest().body(Map.of("error", wrong.getMessage()));
        }
    }

    @PostMapping("/withdrawals/{id}/{action}")
    @Operation(summary = "Одобрить, отклонить, отменить или отметить выплаченной")
    public ResponseEntity<?> moveWithdrawal(HttpServletRequest request, @PathVariable UUID id, @PathVariable String action,
                                            @RequestBody(required = false) Map<String, Object> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // The subject and reason are resolved before the switch, although only reject and cancel
        // use the reason.
        String by = adminGuard.subject(request);
        String reason = text(body == null ? null : body.get("reason"), null);
        try {
            // action must match exactly, case included: "Approve" falls to the default branch and
            // gives 400.
            AiWithdrawalRequest withdrawal = switch (action) {
                case "approve" -> settlement.approve(id, by);
                // reject and cancel both call release and differ only in the status string passed
                // to it.
                case "reject" -> settlement.release(id, "REJECTED", reason, by);
                case "cancel" -> settlement.release(id, "CANCELLED", reason, by);
                case "paid" -> settlement.markPaid(id, by);
                default -> throw new IllegalArgumentException("Неизвестное действие: " + action);
            };
            return ResponseEntity.ok(withdrawalView(withdrawal));
        } catch (IllegalArgumentException wrong) {
            return ResponseEntity.badRequest().body(Map.of("error", wrong.getMessage()));
        } catch (IllegalStateException conflict) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of("error", conflict.getMessage()));
        }
    }

    // ---- представления --------------------------------------------------

    private static String scope(Object raw) {
        // A null or blank scope defaults to ADMIN.
        if (raw == null || raw.toString().isBlank()) {
            return "ADMIN";
        }
        // The value is trimmed and uppercased with Locale.ROOT so the result does not depend on
        // the server's default locale; " acceptor_user " becomes ACCEPTOR_USER.
        String value = raw.toString().trim().toUpperCase(Locale.ROOT);
        if (!"ADMIN".equals(value) && !"ACCEPTOR_USER".equals(value)) {
            throw new IllegalArgumentException("Неизвестная область правила: " + raw);
        }
        return value;
    }

    private static Map<String, Object> ruleView(AiMarkupRule rule) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", rule.getId());
        item.put("acceptorId", rule.getAcceptorId());
        // A rule with no stored scope is shown as ADMIN, matching the default applied on input.
        item.put("scope", rule.getScope() == null ? "ADMIN" : rule.getScope());
        item.put("type", rule.getType());
        item.put("percentBp", rule.getPercentBp());
        item.put("fixedMicroUsdPerM", rule.getFixedMicroUsdPerMillion());
        item.put("priority", rule.getPriority());
        item.put("status", rule.getStatus());
        item.put("setBy", rule.getSetBy());
        item.put("updatedAt", rule.getUpdatedAt());
        return item;
    }

    private static Map<String, Object> quoteView(AiPurchases.Quote quote) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("tokens", quote.tokens());
        item.put("tariffMicroUsdPerM", quote.tariffMicroUsdPerMillion());
        item.put("donorAmountMicroUsd", quote.donorAmountMicroUsd());
        item.put("markupAmountMicroUsd", quote.markupAmountMicroUsd());
        item.put("totalAmountMicroUsd", quote.totalAmountMicroUsd());
        item.put("markupRuleId", quote.markupRuleId());
        return item;
    }

    private static Map<String, Object> orderView(AiPurchaseOrder order) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", order.getId());
        item.put("orderNumber", order.getOrderNumber());
        item.put("acceptorId", order.getAcceptorId());
        item.put("tokens", order.getTokens());
        item.put("donorAmountMicroUsd", order.getDonorAmountMicroUsd());
        item.put("markupAmountMicroUsd", order.getMarkupAmountMicroUsd());
        item.put("totalAmountMicroUsd", order.getTotalAmountMicroUsd());
        item.put("tariffMicroUsdPerM", order.getTariffMicroUsdPerMillion());
        item.put("status", order.getStatus());
        item.put("createdAt", order.getCreatedAt());
        return item;
    }

    private static Map<String, Object> paymentView(AiPaymentTransaction payment) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", payment.getId());
        item.put("transactionNumber", payment.getTransactionNumber());
        item.put("orderId", payment.getOrderId());
        item.put("attemptNo", payment.getAttemptNo());
        item.put("transactionType", payment.getTransactionType());
        item.put("amountMicroUsd", payment.getAmountMicroUsd());
        item.put("method", payment.getMethod());
        item.put("provider", payment.getProvider());
        item.put("providerOrderId", payment.getProviderOrderId());
        item.put("paymentUrl", payment.getPaymentUrl());
        item.put("status", payment.getStatus());
        item.put("failureText", payment.getFailureText());
        item.put("paidAt", payment.getPaidAt());
        item.put("createdAt", payment.getCreatedAt());
        return item;
    }

    private static Map<String, Object> periodView(AiSettlementPeriod period) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", period.getId());
        // Dates are rendered with LocalDate.toString, which gives the same ISO form that
        // closePeriod parses.
        item.put("from", period.getDateFrom().toString());
        item.put("to", period.getDateTo().toString());
        item.put("usageTokens", period.getUsageTokens());
        item.put("donorGrossMicroUsd", period.getDonorGrossMicroUsd());
        item.put("markupMicroUsd", period.getMarkupMicroUsd());
        item.put("acceptorDebitMicroUsd", period.getAcceptorDebitMicroUsd());
        item.put("status", period.getStatus());
        item.put("checksum", period.getChecksum());
        item.put("closedAt", period.getClosedAt());
        item.put("confirmedAt", period.getConfirmedAt());
        item.put("confirmedBy", period.getConfirmedBy());
        return item;
    }

    private static Map<String, Object> withdrawalView(AiWithdrawalRequest request) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", request.getId());
        item.put("requestNumber", request.getRequestNumber());
        item.put("amountMicroUsd", request.getAmountMicroUsd());
        item.put("netMicroUsd", request.getNetMicroUsd());
        item.put("beneficiaryName", request.getBeneficiaryName());
        item.put("accountMasked", request.getAccountMasked());
        item.put("bankName", request.getBankName());
        item.put("status", request.getStatus());
        item.put("reasonText", request.getReasonText());
        item.put("requestedBy", request.getRequestedBy());
        item.put("approvedBy", request.getApprovedBy());
        item.put("createdAt", request.getCreatedAt());
        item.put("submittedAt", request.getSubmittedAt());
        item.put("paidAt", request.getPaidAt());
        return item;
    }

    /**
     * Never throws: a blank or malformed value gives empty, so callers cannot tell a bad id from a
     * missing one.
     */
    private static Optional<UUID> uuid(Object raw) {
        if (raw == null || raw.toString().isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw.toString().trim()));
        } catch (IllegalArgumentException notAnId) {
            return Optional.empty();
        }
    }

    private static String text(Object raw, String fallback) {
        // Any non-null value goes through toString, so the JSON number 5 becomes "5"; surrounding
        // whitespace is trimmed, and a blank result returns the fallback.
        return raw == null || raw.toString().isBlank() ? fallback : raw.toString().trim();
    }

    private static Long number(Object raw) {
        // JSON numbers arrive as Number instances and are converted with longValue, which drops
        // any fraction, so 12.9 becomes 12.
        if (raw instanceof Number value) {
            return value.longValue();
        }
        if (raw == null || raw.toString().isBlank()) {
            return null;
        }
        try {
            // Strings are trimmed and parsed as a whole long; "12.9", "abc", "true" or a value
            // outside the long range all give null instead of an error.
            return Long.parseLong(raw.toString().trim());
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }
}
