package com.eldanix.ai.credits;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.ai.registry.AiNodeSettingsRow;
import com.eldanix.aigate.AiPool;
import com.eldanix.aigate.AiProjectAccount;
import com.eldanix.aigate.AiProjectAccountRepository;
import com.eldanix.aigate.AiSpend;
import com.eldanix.model.PlanType;
import com.eldanix.model.Workspace;
import com.eldanix.repository.WorkspaceRepository;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Два кошелька пространства: грант тарифа на цикл и купленный баланс. Грант
 * тратится первым, купленное — только в режиме {@code SALE}. В режиме
 * {@code UNLIMITED} траты учитываются, но кошельки не списываются.
 */
@Service
public class AiCredits implements AiPool {

  /** Куда легло списание: два кошелька и перерасход сверх их остатка. */
  public record Charge(long fromGrant, long fromPurchased, long overrun) {}

  private final AiProjectAccountRepository accounts;
  private final AiNodeSettings settings;
  private final WorkspaceRepository workspaces;
  private final ObjectMapper mapper;

  public AiCredits(
      AiProjectAccountRepository accounts,
      AiNodeSettings settings,
      WorkspaceRepository workspaces,
      ObjectMapper mapper) {
    this.accounts = accounts;
    this.settings = settings;
    this.workspaces = workspaces;
    this.mapper = mapper;
  }

  /** Остатки кошельков в кредитах за текущий цикл. */
  @Transactional
  public CreditsView view(UUID workspaceId) {
    // Opening the cycle first creates the account if it is missing and renews an expired grant, so
    // the row read below reflects the current cycle.
    ensureCycle(workspaceId);
    AiNodeSettingsRow node = settings.get();
    AiSpend.Mode mode = settings.mode();
    Optional<AiProjectAccount> row = accounts.findById(workspaceId);
    long grantMono = row.map(AiProjectAccount::getMonthlyGrantMicroUsd).orElse(0L);
    long grantLeftMono = row.map(AiProjectAccount::getGrantLeftMicroUsd).orElse(0L);
    // A negative purchased balance is shown as zero.
    long purchasedMono = Math.max(0L, row.map(AiProjectAccount::getBalanceMicroUsd).orElse(0L));
    long spentMono = row.map(AiProjectAccount::getCycleSpentMicroUsd).orElse(0L);
    if (mode == AiSpend.Mode.QUOTA) {
      // В режиме QUOTA грант — это квота, купленных кредитов нет.
      grantMono = row.map(this::quotaOf).orElseGet(() -> tariffGrantMicroUsd(workspaceId));
      // The quota's remainder is derived from the cycle's spend, not from the stored grant
      // remainder.
      grantLeftMono = Math.max(0L, grantMono - spentMono);
      purchasedMono = 0L;
    }
    LocalDate since = row.map(AiProjectAccount::getCycleStartedAt).orElse(null);
    return new CreditsView(
        wholeCredits(node, grantMono),
        wholeCredits(node, grantLeftMono),
        wholeCredits(node, purchasedMono),
        credits(node, spentMono),
        since,
        since == null ? null : since.plusMonths(1),
        mode.name(),
        // Пополнение доступно только в режиме SALE с настроенным платёжным провайдером.
        mode == AiSpend.Mode.SALE && !"none".equalsIgnoreCase(node.getPaymentProvider()));
  }

  /**
   * Открывает новый цикл, если с начала текущего прошёл месяц: заново выдаёт
   * грант и сбрасывает траты, автопополнение и отметки уведомлений.
   */
  @Transactional
  public void ensureCycle(UUID workspaceId) {
    if (workspaceId == null) return;
    AiProjectAccount row = accountOf(workspaceId);
    LocalDate today = LocalDate.now();
    LocalDate started = row.getCycleStartedAt();
    // A cycle runs until the same day of the next month.
    if (started != null && today.isBefore(started.plusMonths(1))) return;
    // Новый старт сдвигается от прежнего на целое число прошедших месяцев.
    started = started == null ? today : started.plusMonths(ChronoUnit.MONTHS.between(started, today));
    // In QUOTA mode the new grant is the account quota, and in other modes it is the tariff grant.
    long grant = grantOf(workspaceId, row);
    row.setCycleStartedAt(started);
    row.setMonthlyGrantMicroUsd(grant);
    row.setGrantLeftMicroUsd(grant); // остаток старого гранта сгорает
    row.setCycleSpentMicroUsd(0L);
    row.setAutotopupDoneThisCycle(0);
    row.setNotified80Cycle(null);
    row.setNotified100Cycle(null);
    save(row);
  }

  /** Грант тарифа пространства из настроек узла; пусто, битый JSON или тариф без числа — 0. */
  public long tariffGrantMicroUsd(UUID workspaceId) {
    // A workspace that is not found is treated as the FREE plan.
    PlanType plan = workspaces.findById(workspaceId).map(Workspace::getPlan).orElse(PlanType.FREE);
    String json = settings.get().getTariffGrantsJson();
    if (json == null || json.isBlank()) return 0L;
    try {
      JsonNode grants = mapper.readTree(json);
      // A plan with no key in the JSON reads as a missing node, and asLong then gives 0.
      JsonNode grant = grants.path(plan.name().toUpperCase(Locale.ROOT));
      return Math.max(0L, grant.asLong(0L));
    } catch (Exception e) {
      return 0L;
    }
  }

  /**
   * Списывает сначала из гранта, затем (в режиме SALE) из купленного баланса;
   * что не покрыто — перерасход. Выполняется в отдельной транзакции.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public Charge charge(UUID workspaceId, long microUsd) {
    // Zero or negative amounts return an empty charge without opening a cycle or creating an
    // account.
    if (workspaceId == null || microUsd <= 0L) return new Charge(0L, 0L, 0L);
    ensureCycle(workspaceId);
    AiProjectAccount row = accountOf(workspaceId);
    AiSpend.Mode mode = settings.mode();
    // This must be read before spend is increased. In QUOTA mode the remainder is quota minus
    // spend, so reading it after the increment would count this charge twice.
    long grantLeft = grantLeftOf(row, mode);
    row.setCycleSpentMicroUsd(row.getCycleSpentMicroUsd() + microUsd);
    if (mode == AiSpend.Mode.UNLIMITED) {
      // Траты учитываются, кошельки не трогаются.
      save(row);
      return new Charge(0L, 0L, 0L);
    }
    // Example in SALE mode: grant left 300, balance 500, charge 1000 gives 300 from the grant, 500
    // from the balance, and an overrun of 200.
    long fromGrant = Math.min(grantLeft, microUsd);
    long rest = microUsd - fromGrant;
    // Купленное тратится только в режиме SALE; отрицательный баланс считается нулём.
    long fromPurchased =
        mode == AiSpend.Mode.SALE ? Math.min(Math.max(0L, row.getBalanceMicroUsd()), rest) : 0L;
    row.setGrantLeftMicroUsd(grantLeft - fromGrant);
    if (fromPurchased > 0L) row.setBalanceMicroUsd(row.getBalanceMicroUsd() - fromPurchased);
    save(row);
    // The overrun is only reported. Neither wallet goes below zero here.
    return new Charge(fromGrant, fromPurchased, rest - fromPurchased);
  }

  /**
   * Возвращает списанное: то, что пришлось на траты сверх гранта, — в купленный
   * баланс (в режиме SALE), остальное — в грант, не выше его полного размера.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void giveBack(UUID workspaceId, long microUsd) {
    // No cycle rollover here; the refund applies to the cycle currently stored on the row.
    if (workspaceId == null || microUsd <= 0L) return;
    AiProjectAccount row = accountOf(workspaceId);
    AiSpend.Mode mode = settings.mode();
    long spent0 = row.getCycleSpentMicroUsd();
    row.setCycleSpentMicroUsd(Math.max(0L, spent0 - microUsd));
    if (mode == AiSpend.Mode.UNLIMITED) {
      save(row);
      return;
    }
    // The share of the earlier spend above the monthly grant counts as purchased. Example: grant
    // 1000, spent 1300, refund 500 gives 300 to the balance and up to 200 to the grant.
    long fromPurchased = Math.min(microUsd, Math.max(0L, spent0 - row.getMonthlyGrantMicroUsd()));
    // The grant remainder never rises above the full monthly grant.
    long roomGrant = Math.max(0L, row.getMonthlyGrantMicroUsd() - row.getGrantLeftMicroUsd());
    long toGrant = Math.min(microUsd - fromPurchased, roomGrant);
    if (mode == AiSpend.Mode.SALE && fromPurchased > 0L) {
      row.setBalanceMicroUsd(row.getBalanceMicroUsd() + fromPurchased);
    }
    if (toGrant > 0L) row.setGrantLeftMicroUsd(row.getGrantLeftMicroUsd() + toGrant);
    save(row);
  }

  /**
   * A zero or negative amount is always allowed, even without a workspace. UNLIMITED mode is
   * checked before suspension, so suspended accounts still pass in that mode.
   */
  @Override
  public boolean allows(UUID workspaceId, long microUsd) {
    if (microUsd <= 0L) return true;
    if (workspaceId == null) return false;
    ensureCycle(workspaceId);
    AiProjectAccount row = accountOf(workspaceId);
    AiSpend.Mode mode = settings.mode();
    if (mode == AiSpend.Mode.UNLIMITED) return true;
    if (row.isSuspended()) return false;
    long purchased = mode == AiSpend.Mode.SALE ? Math.max(0L, row.getBalanceMicroUsd()) : 0L;
    return grantLeftOf(row, mode) + purchased >= microUsd;
  }

  /** {@link #allows} и {@link #charge} в одной транзакции. */
  @Override
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public boolean hold(UUID workspaceId, long microUsd) {
    if (microUsd <= 0L) return true;
    if (!allows(workspaceId, microUsd)) return false;
    // Calling charge on this instance bypasses the Spring proxy. The charge runs inside hold's
    // transaction, so the check and the charge commit together.
    charge(workspaceId, microUsd);
    return true;
  }

  /** Списывает сумму и возвращает часть, покрытую кошельками. */
  @Override
  public long take(UUID workspaceId, long microUsd) {
    Charge charge = charge(workspaceId, microUsd);
    return charge.fromGrant() + charge.fromPurchased(); // перерасход не входит
  }

  /** Списывает уже случившуюся трату без проверки остатка. */
  @Override
  public void recordSpend(UUID workspaceId, long microUsd) {
    charge(workspaceId, microUsd);
  }

  /**
   * Both branches clamp at zero, so an overspent quota or a negative stored remainder reads as 0.
   */
  private long grantLeftOf(AiProjectAccount row, AiSpend.Mode mode) {
    return mode == AiSpend.Mode.QUOTA
        ? Math.max(0L, quotaOf(row) - row.getCycleSpentMicroUsd())
        : Math.max(0L, row.getGrantLeftMicroUsd());
  }

  /** Грант на цикл: в режиме QUOTA — квота счёта, иначе — грант тарифа. */
  private long grantOf(UUID workspaceId, AiProjectAccount row) {
    return settings.mode() == AiSpend.Mode.QUOTA ? quotaOf(row) : tariffGrantMicroUsd(workspaceId);
  }

  /** Квота счёта, а если она не задана — грант тарифа. */
  private long quotaOf(AiProjectAccount row) {
    // A null quota falls back to the tariff grant.
    return row.getQuotaMicroUsd() == null ? tariffGrantMicroUsd(row.getWorkspaceId()) : row.getQuotaMicroUsd();
  }

  /**
   * Приводит гранты открытых циклов к текущим настройкам, сдвигая остаток на
   * разницу; возвращает число изменённых счетов.
   */
  @Transactional
  public int applyTariffGrants() {
    int updated = 0;
    for (AiProjectAccount row : accounts.findAll()) {
      if (row.getCycleStartedAt() == null) continue; // цикл ещё не открыт
      long grant = grantOf(row.getWorkspaceId(), row);
      long delta = grant - row.getMonthlyGrantMicroUsd();
      if (delta == 0L) continue;
      row.setMonthlyGrantMicroUsd(grant);
      // The remainder shifts by the difference and is clamped at zero. Example: a grant cut from
      // 1000 to 400 with 200 left gives 0, and a raise to 1500 gives 700.
      row.setGrantLeftMicroUsd(Math.max(0L, row.getGrantLeftMicroUsd() + delta));
      save(row);
      updated++;
    }
    return updated;
  }

  /**
   * Any lookup through here inserts an account on first touch, including from view and allows.
   */
  private AiProjectAccount accountOf(UUID workspaceId) {
    return accounts.findById(workspaceId).orElseGet(() -> {
      AiProjectAccount fresh = new AiProjectAccount();
      fresh.setWorkspaceId(workspaceId);
      fresh.setBalanceMicroUsd(0L);
      fresh.setStatus("ACTIVE");
      fresh.setCreatedAt(new Date());
      return accounts.save(fresh);
    });
  }

  private void save(AiProjectAccount row) {
    row.setUpdatedAt(new Date());
    accounts.save(row);
  }

  /**
   * Remaining wallets round down. With 1000 micro-USD per credit, 2500 shows as 2 credits. A price
   * of zero or less is treated as 1.
   */
  private static long wholeCredits(AiNodeSettingsRow s, long micro) {
    long per = s.getCreditMicroUsd() <= 0L ? 1L : s.getCreditMicroUsd();
    return Math.max(0L, micro) / per;
  }

  /**
   * Spend rounds up, so 2500 shows as 3 credits.
   */
  private static long credits(AiNodeSettingsRow s, long micro) {
    long per = s.getCreditMicroUsd() <= 0L ? 1L : s.getCreditMicroUsd();
    return Math.ceilDiv(Math.max(0L, micro), per);
  }
}
