package com.eldanix.sendlink.plan;

import com.eldanix.model.PlanType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Модель тарифа «Free + Send», платный — per-workspace.
 * Цены: $10/мес, $90/год; в регионах — $6/мес, $60/год.
 * Free-лимит на workspace — 5 отправок и 3 подписи в календарный месяц (UTC).
 */
public final class SendPlan {

    /**
     * Per workspace, per calendar month in UTC. Paid workspaces have no cap.
     */
    public static final int FREE_SENDS_PER_MONTH = 5;
    /**
     * All USD prices are in cents: 1000 is $10, 9000 is $90.
     */
    public static final long USD_MONTH_CENTS = 1000L;
    public static final long USD_YEAR_CENTS = 9000L;
    /** Региональные цены в центах: $6/мес, $60/год. */
    public static final long REGIONAL_MONTH_CENTS = 600L;
    public static final long REGIONAL_YEAR_CENTS = 6000L;
    /** Приблизительная цена для PH в песо. */
    public static final long PH_APPROX_MONTH_PHP = 350L;
    public static final long PH_APPROX_YEAR_PHP = 3500L;
    /** Рублёвая цена в месяц (заглушка). */
    public static final long RUB_MONTH = 490L;
    public static final String FREE = "free";
    public static final String SEND = "send";
    public static final int FREE_SIGNS_PER_MONTH = 3;

    /** Интервал оплаты; parse принимает month/monthly и year/yearly/annual, иначе null. */
    public enum Interval {
        MONTH,
        YEAR;

        /**
         * Produces "month" or "year", both of which parse accepts back.
         */
        public String code() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Interval parse(Object raw) {
            if (raw == null) {
                return null;
            }
            // Trims and lowercases first, so " Monthly " parses to MONTH.
            return switch (raw.toString().trim().toLowerCase(Locale.ROOT)) {
                case "month", "monthly" -> MONTH;
                case "year", "yearly", "annual" -> YEAR;
                default -> null;
            };
        }
    }

    /**
     * Подписка workspace'а; status — статус Stripe.
     */
    public record Subscription(String workspaceId, String provider, String status, Instant periodEnd,
                               String stripeCustomer, String stripeSubscription, String interval,
                               Boolean cancelAtPeriodEnd) {
        /** Конструктор без cancelAtPeriodEnd (null). */
        public Subscription(String workspaceId, String provider, String status, Instant periodEnd,
                            String stripeCustomer, String stripeSubscription, String interval) {
            this(workspaceId, provider, status, periodEnd, stripeCustomer, stripeSubscription, interval, null);
        }

        /** Подписка действует в этот момент: active/trialing и период не истёк. */
        public boolean liveAt(Instant now) {
            // Only "active" and "trialing" count. A null periodEnd never expires, and a periodEnd
            // equal to now is already expired.
            boolean okStatus = "active".equals(status) || "trialing".equals(status);
            return okStatus && (periodEnd == null || periodEnd.isAfter(now));
        }
    }

    /** Допустимые значения {@code t} — источник перехода на страницу тарифов. */
    public static final Set<String> TRIGGERS = Set.of("limit", "analytics", "download", "sign", "settings");

    private SendPlan() {
    }

    /** Платный Send workspace'а: тариф workspace не FREE или живая подписка Send. */
    public static boolean paid(PlanType workspacePlan, Subscription own, Instant now) {
        // Any non-FREE workspace plan is paid regardless of subscription. A null plan falls
        // through to the subscription check.
        if (workspacePlan != null && workspacePlan != PlanType.FREE) {
            return true;
        }
        return own != null && own.liveAt(now);
    }

    /** Лимит считается по UTC: «5 в календарный месяц» одинаков для всех кабинетов. */
    public static Instant monthStart(Instant now) {
        // Any instant maps to 00:00 UTC on day 1 of its UTC month, whatever the caller's timezone.
        LocalDate d = YearMonth.from(now.atOffset(ZoneOffset.UTC)).atDay(1);
        return d.atStartOfDay(ZoneOffset.UTC).toInstant();
    }

    public static Instant nextMonthStart(Instant now) {
        // Day 1 of the following month, with December rolling into January. Together with
        // monthStart this forms the half-open window the counters use.
        LocalDate d = YearMonth.from(now.atOffset(ZoneOffset.UTC)).plusMonths(1).atDay(1);
        return d.atStartOfDay(ZoneOffset.UTC).toInstant();
    }

    /** Цены для UI: {usd:{month,year,yearPerMonth}, rub:{month,stub}} в основных единицах. */
    public static Map<String, Object> prices() {
        return prices(null);
    }

    /** Страны с региональной ценой ($6 вместо $10). */
    private static final Set<String> REGIONAL_COUNTRIES =
        Set.of("PH", "ID", "MX", "AR", "BO", "BR", "CL", "CO", "CR", "DO", "EC", "GT", "HN", "NI", "PA", "PE", "PR", "PY", "SV", "UY", "VE");

    public static boolean regionalPrice(String country) {
        if (country == null) {
            return false;
        }
        // Case and surrounding spaces are ignored, so " ph " matches PH.
        return REGIONAL_COUNTRIES.contains(country.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Цены для UI под регион, в основных единицах: регионалу — $6/$60, остальным — $10/$90.
     * Для PH добавляется приблизительная цена в песо.
     */
    public static Map<String, Object> prices(String country) {
        long month = regionalPrice(country) ? REGIONAL_MONTH_CENTS : USD_MONTH_CENTS;
        long year = regionalPrice(country) ? REGIONAL_YEAR_CENTS : USD_YEAR_CENTS;
        Map<String, Object> usd = new LinkedHashMap<>();
        usd.put("currency", "usd");
        // Cents to whole dollars by integer division: 1000 gives 10, 600 gives 6.
        usd.put("month", month / 100);
        usd.put("year", year / 100);
        // Year cents divided by 1200 give dollars per month. 9000 gives the Double 7.5; 6000
        // divides evenly and gives the Long 5.
        usd.put("yearPerMonth", year % 1200 == 0 ? (Object) (year / 1200) : (Object) ((double) year / 1200));
        Map<String, Object> rub = new LinkedHashMap<>();
        rub.put("currency", "rub");
        rub.put("month", RUB_MONTH);
        // The rouble block is always present and flagged as a stub, whatever the country.
        rub.put("stub", true);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("usd", usd);
        out.put("rub", rub);
        // приблизительная цена в песо — только для PH
        if (country != null && "PH".equalsIgnoreCase(country.trim())) {
            Map<String, Object> php = new LinkedHashMap<>();
            php.put("currency", "php");
            php.put("month", PH_APPROX_MONTH_PHP);
            php.put("year", PH_APPROX_YEAR_PHP);
            php.put("approx", true);
            out.put("php", php);
        }
        return out;
    }
}
