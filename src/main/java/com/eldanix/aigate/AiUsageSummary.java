/*
 * Reads each input array by position: feature, status, call count, then four sums that land in
 * promptTokens, completionTokens, costMicroUsd and chargedMicroUsd, in that order.
 */
package com.eldanix.aigate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregate view over ai-gate usage rows grouped by feature and status: sums them per feature,
 * computes credits and orders the result by cost, highest first.
 */
public final class AiUsageSummary {
  public record Row(
      String feature,
      long calls,
      long refused,
      long promptTokens,
      long completionTokens,
      long costMicroUsd,
      long chargedMicroUsd,
      long credits) {}

  private AiUsageSummary() {}

  public static List<Row> from(List<Object[]> groupedRows, long creditMicroUsd) {
    Map<String, long[]> byFeature = new LinkedHashMap<>();
    for (Object[] r : groupedRows) {
      String feature = r[0] == null ? "UNKNOWN" : String.valueOf(r[0]);
      String status = r[1] == null ? "" : String.valueOf(r[1]);
      // Slots are 0 calls, 1 refused, 2 prompt tokens, 3 completion tokens, 4 cost and 5 charged;
      // the LinkedHashMap keeps features in first-seen order.
      long[] a = byFeature.computeIfAbsent(feature, k -> new long[6]);
      long count = number(r[2]);
      a[0] += count;
      // Any status other than exactly OK counts as refused, including a null status turned into
      // the empty string.
      if (!"OK".equals(status)) a[1] += count;
      a[2] += number(r[3]);
      a[3] += number(r[4]);
      a[4] += number(r[5]);
      a[5] += number(r[6]);
    }
    // A zero or negative credit size becomes 1 so ceilDiv cannot divide by zero, and credits then
    // equal cost.
    long credit = creditMicroUsd <= 0 ? 1 : creditMicroUsd;
    List<Row> out = new ArrayList<>();
    // Credits round up: a cost of 2,500,001 with a credit of 1,000,000 gives 3.
    byFeature.forEach((feature, a) -> out.add(new Row(feature, a[0], a[1], a[2], a[3], a[4], a[5],
        Math.ceilDiv(a[4], credit))));
    // The sort is stable, so features with equal cost keep their first-seen order.
    out.sort(Comparator.comparingLong(Row::costMicroUsd).reversed());
    return out;
  }

  /**
   * A null or non-numeric cell counts as 0, and longValue truncates any fractional sum.
   */
  private static long number(Object v) {
    return v instanceof Number n ? n.longValue() : 0L;
  }
}
