/*
 * Builds a report of one workspace's spend in the current cycle, in credits, sliced by feature and
 * by model. report reads the mode and the cycle start, runs both grouped queries from that moment,
 * and turns each group row into a slice. A slice's credits come from the cost sum when metered, or
 * from the donor base sum in UNLIMITED, rounded up per credit.
 */
package com.eldanix.ai.credits;

import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.aigate.AiProjectAccount;
import com.eldanix.aigate.AiProjectAccountRepository;
import com.eldanix.aigate.AiSpend;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Траты пространства за текущий цикл в кредитах — срезы по фичам и по моделям.
 */
@Service
public class AiCycleUsage {

  // Имя для строк без фичи или модели.
  private static final String UNNAMED = "UNKNOWN";

  private final AiCycleUsageRepository rows;
  private final AiProjectAccountRepository accounts;
  private final AiNodeSettings settings;

  public AiCycleUsage(
      AiCycleUsageRepository rows, AiProjectAccountRepository accounts, AiNodeSettings settings) {
    this.rows = rows;
    this.accounts = accounts;
    this.settings = settings;
  }

  /** Отчёт за текущий цикл; вне режима UNLIMITED считается списанное, иначе — стоимость. */
  public UsageReport report(UUID workspaceId) {
    // Outside UNLIMITED this flag is true, and it picks both the report label and which summed
    // column becomes credits.
    boolean metered = settings.mode() != AiSpend.Mode.UNLIMITED;
    Date since = cycleStart(workspaceId);
    long perCredit = creditMicroUsd();
    return new UsageReport(
        metered ? "charged" : "cost",
        slices(rows.byFeature(workspaceId, since), metered, perCredit),
        slices(rows.byModel(workspaceId, since), metered, perCredit));
  }

  /**
   * Each group is [name, count, cost sum, donor base sum], and a null name becomes UNKNOWN. Slices
   * sort by credits descending, with name breaking ties. Example: with 1000 micro-USD per credit,
   * a sum of 2500 gives ceilDiv 3 credits.
   */
  private static List<UsageSlice> slices(List<Object[]> groups, boolean metered, long perCredit) {
    return groups.stream()
        .map(
            g ->
                new UsageSlice(
                    g[0] == null ? UNNAMED : String.valueOf(g[0]),
                    number(g[1]),
                    // Колонка 2 — сумма costMicroUsd, колонка 3 — сумма donorBaseMicroUsd.
                    credits(number(g[metered ? 2 : 3]), perCredit)))
        .sorted(
            Comparator.comparingLong(UsageSlice::credits)
                .reversed()
                .thenComparing(UsageSlice::name))
        .toList();
  }

  /** Начало текущего цикла; без счёта или без цикла — с начала эпохи. */
  private Date cycleStart(UUID workspaceId) {
    LocalDate started = accounts.findById(workspaceId).map(AiProjectAccount::getCycleStartedAt).orElse(null);
    if (started == null) return new Date(0L);
    // Midnight of the start date is taken in the server's default zone, so the cutoff instant
    // moves with that zone.
    return Date.from(started.atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  private long creditMicroUsd() {
    long value = settings.get().getCreditMicroUsd();
    // A non-positive credit size falls back to 1 so division never hits zero; credits then equal
    // micro-USD.
    return value <= 0L ? 1L : value;
  }

  private static long number(Object value) {
    // Sums arrive as whatever Number type the JPA provider returns; anything else, including null,
    // counts as 0.
    return value instanceof Number n ? n.longValue() : 0L;
  }

  private static long credits(long microUsd, long perCredit) {
    // Rounding up means any positive spend shows at least one credit; negative sums clamp to 0.
    return Math.ceilDiv(Math.max(0L, microUsd), perCredit);
  }
}
