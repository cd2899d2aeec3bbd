package com.eldanix.ai.credits;

import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.aigate.AiPaymentTransaction;
import com.eldanix.aigate.AiPaymentTransactionRepository;
import com.eldanix.aigate.AiProjectAccount;
import com.eldanix.aigate.AiProjectAccounts;
import com.eldanix.aigate.AiPurchaseOrder;
import com.eldanix.aigate.AiPurchaseOrderRepository;
import com.eldanix.aigate.AiPurchases;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.WorkspaceRepository;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operator refunds for space purchases.
 *
 * <p>Refunds go through {@link AiPurchases} and are proportional to what
 * the buyer paid.
 */
@Service
public class AiOrderRefunds {

    /**
     * How long an operator may return the unspent credits of a bought
     * package after payment.
     */
    public static final int WINDOW_DAYS = 14;

    /**
     * 14 fixed 24-hour days, 1,209,600,000 ms.
     */
    private static final long WINDOW_MILLIS = TimeUnit.DAYS.toMillis(WINDOW_DAYS);


    private final AiPurchaseOrderRepository orders;
    private final AiPaymentTransactionRepository payments;
    private final AiPurchases purchases;
    private final AiProjectAccounts accounts;
    private final AiNodeSettings settings;
    private final WorkspaceRepository workspaces;


    @Autowired
    public AiOrderRefunds(AiPurchaseOrderRepository orders,
                          AiPaymentTransactionRepository payments,
                          AiPurchases purchases, AiProjectAccounts accounts,
                          AiNodeSettings settings,
                          @Autowired(required = false) WorkspaceRepository workspaces) {
        this.orders = orders;
        this.payments = payments;
        this.purchases = purchases;
        this.accounts = accounts;
        this.settings = settings;
        // May be null; workspace names are then null in views.
        this.workspaces = workspaces;
    }


    /**
     * One page of space orders, newest first.
     *
     * <p>{@code status} is optional; without it the latest 100 orders are
     * listed.
     */
    public Map<String, Object> page(String status, UUID workspaceId,
                                    Integer page, Integer size) {
        // Without a status only the latest 100 orders are read, so the total counts space orders
        // among those 100 alone.
        List<AiPurchaseOrder> found = status == null || status.isBlank()
                ? orders.findTop100ByOrderByCreatedAtDesc()
                : orders.findByStatusOrderByCreatedAtDesc(status.trim());
        found = found.stream()
                .filter(AiOrderRefunds::isSpaceOrder)
                .filter(order -> workspaceId == null || workspaceId.equals(order.getProjectId()))
                .sorted(Comparator.comparing(AiPurchaseOrder::getCreatedAt, latestFirst()))
                .toList();

        // Size defaults to 20 and is capped at 100; a missing or negative page is 0. Page 2 of
        // size 20 starts at 40. A page past the end is empty.
        int pageSize = size == null || size <= 0 ? 20 : Math.min(size, 100);
        int pageNo = page == null || page < 0 ? 0 : page;
        int from = Math.min(pageNo * pageSize, found.size());
        int to = Math.min(from + pageSize, found.size());

        // One clock reading for every row, so all rows judge the window at the same instant.
        Date now = new Date();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("orders", found.subList(from, to).stream().map(o -> view(o, now)).toList());
        // The count after filtering, before paging.
        result.put("total", found.size());
        return result;
    }

    /**
     * Return part or all of what the buyer paid.
     *
     * @param amountCredits how many credits to return; omit to return
     *                      whatever can still be returned
     * @param by            who decided
     */
    @Transactional
    public Map<String, Object> refund(UUID orderId, Long amountCredits, String by) {
        AiPurchaseOrder order = orders.findById(orderId)
                .orElseThrow(() -> new IllegalArgumentException("Заказ не найден"));
        if (!isSpaceOrder(order)) {
            throw new IllegalStateException("Возврат делается только по заказу пространства");
        }
        if (!isPaid(order.getStatus())) {
            throw new IllegalStateException("Возврат возможен только по оплаченному заказу");
        }
        AiPaymentTransaction paid = paymentOf(order)
                .orElseThrow(() -> new IllegalStateException("По заказу нет состоявшегося платежа"));
        // The window includes its last millisecond.
        if (paid.getPaidAt() == null || !withinWindow(paid.getPaidAt(), new Date())) {
            throw new IllegalStateException("Срок возврата вышел: вернуть остаток можно "
                    + WINDOW_DAYS + " дней после оплаты");
        }

        long left = refundableCreditsOf(order, paid);
        // Without an amount, everything still refundable is asked for; when that is 0 the next
        // check throws.
        long asked = amountCredits == null ? left : amountCredits;
        if (asked <= 0) {
            throw new IllegalStateException("Возвращать нечего: остаток оплаты израсходован");
        }
        if (asked > left) {
            throw new IllegalStateException("Вернуть можно не больше " + left + " кредитов");
        }

        // Weighed in the order's own credits, against what the buyer paid.
        long amountTokens = asked;
        // Rounded down. Paid 10,000,000 for 1,000 credits, returning 250, gives 2,500,000.
        long amountMicroUsd = shareOf(paid.getAmountMicroUsd(), amountTokens, order.getTokens());
        purchases.refund(paid.getId(), amountMicroUsd, by);
        // Re-read so the view shows the order as the refund left it; falls back to the loaded row.
        return view(orders.findById(orderId).orElse(order), new Date());
    }

    // ------------------------------------------------------------------

    private Map<String, Object> view(AiPurchaseOrder order, Date now) {
        AiPaymentTransaction paid = paymentOf(order).orElse(null);
        Date paidAt = paid == null ? null : paid.getPaidAt();
        // Without a succeeded payment nothing is refundable.
        long left = paid == null ? 0 : refundableCreditsOf(order, paid);
        boolean open = isPaid(order.getStatus()) && paidAt != null && withinWindow(paidAt, now);

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", order.getId());
        item.put("orderNumber", order.getOrderNumber());
        item.put("workspaceId", order.getProjectId());
        item.put("workspaceName", nameOf(order.getProjectId()));
        item.put("buyerUserId", order.getCreatedBy());
        item.put("packageId", order.getPackageId());
        item.put("credits", order.getTokens());
        item.put("priceMinor", order.getPriceMinor());
        item.put("currency", order.getCurrency());
        item.put("method", order.getMethod());
        item.put("status", order.getStatus());
        item.put("createdAt", order.getCreatedAt());
        item.put("expiresAt", order.getExpiresAt());
        item.put("closingDocumentSentAt", order.getClosingDocumentSentAt());
        // Only whether invoice details exist, not their contents.
        item.put("invoiceDetails", order.getInvoiceDetails() == null ? null : "…");
        item.put("paidAt", paidAt);
        item.put("refundableUntil", refundableUntil(paidAt));
        item.put("refundable", open && left > 0);
        item.put("refundableCredits", left);
        item.put("refundedMicroUsd", purchases.refundedFor(order.getId()));
        return item;
    }

    /**
     * The credits of this order that can still be returned: those not yet
     * refunded, capped by what is on the account.
     */
    private long refundableCreditsOf(AiPurchaseOrder order, AiPaymentTransaction paid) {
        // Paid 10,000,000 for 1,000 credits with 2,500,000 refunded counts 250 credits as
        // returned.
        long returned = creditsOf(order.getTokens(),
                paid.getAmountMicroUsd(), purchases.refundedFor(order.getId()));
        long onAccount = creditsOnAccount(order.getProjectId());
        return refundableCredits(order.getTokens(), returned, onAccount);
    }

    /**
     * The account's positive balance, in whole credits.
     */
    private long creditsOnAccount(UUID workspaceId) {
        // At least 1, so a zero credit size cannot divide by zero.
        long credit = Math.max(1, settings.get().getCreditMicroUsd());
        long micro = accounts.find(workspaceId)
                .map(AiProjectAccount::getBalanceMicroUsd).orElse(0L);
        // Rounded down, negative balances count as 0. A balance of 2,500,999 at 10,000 per credit
        // is 250 credits.
        return Math.max(0, micro) / credit;
    }

    private static Comparator<Date> latestFirst() {
        return Comparator.nullsLast(Comparator.reverseOrder());
    }

    /**
     * An order that is ALLOCATED or PAID.
     */
    static boolean isPaid(String status) {
        return "ALLOCATED".equals(status) || "PAID".equals(status);
    }

    /**
     * A project order with a workspace to return to.
     */
    static boolean isSpaceOrder(AiPurchaseOrder order) {
        return "PROJECT".equals(order.getBuyerType()) && order.getProjectId() != null;
    }

    static boolean withinWindow(Date paidAt, Date now) {
        // A null payment time is never within the window.
        return paidAt != null && now.getTime() - paidAt.getTime() <= WINDOW_MILLIS;
    }

    static Date refundableUntil(Date paidAt) {
        return paidAt == null ? null : new Date(paidAt.getTime() + WINDOW_MILLIS);
    }

    /**
     * {@code whole * part / total}, rounded down; the whole when
     * {@code part} reaches {@code total} or {@code total} is not positive.
     *
     * <p>{@code BigInteger} so the product cannot overflow.
     */
    static long shareOf(long whole, long part, long total) {
        // shareOf(1000, 250, 1000) is 250; shareOf(1000, 1000, 1000) is 1000. Since 0 < part <
        // total past this point, the result stays within whole's range.
        if (total <= 0 || part >= total) {
            return whole;
        }
        if (part <= 0) {
            return 0;
        }
        return BigInteger.valueOf(whole).multiply(BigInteger.valueOf(part))
                .divide(BigInteger.valueOf(total)).longValueExact();
    }

    /**
     * The credits already returned, in proportion to the refunded share of
     * the payment.
     */
    static long creditsOf(long creditsPaid, long paidMicroUsd, long refundedMicroUsd) {
        // Nothing paid, or everything refunded, counts every credit as returned.
        return shareOf(creditsPaid, refundedMicroUsd, paidMicroUsd);
    }

    /**
     * What the buyer paid, less what was already returned, never more
     * than the account holds and never negative.
     */
    static long refundableCredits(long creditsPaid, long creditsRefunded, long creditsOnAccount) {
        // Paid 1,000, returned 250, with 600 on the account: 600 can be refunded.
        return Math.max(0L, Math.min(creditsPaid - creditsRefunded, creditsOnAccount));
    }

    private Optional<AiPaymentTransaction> paymentOf(AiPurchaseOrder order) {
        // Only the succeeded payment counts.
        return purchases.succeededPaymentOf(order.getId()).flatMap(payments::findById);
    }

    private String nameOf(UUID workspaceId) {
        return workspaces == null || workspaceId == null ? null
                : workspaces.findById(workspaceId).map(WorkspaceItem::getName).orElse(null);
    }
}
