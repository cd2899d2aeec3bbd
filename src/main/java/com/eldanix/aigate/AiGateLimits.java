package com.eldanix.aigate;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Проверка лимитов по <b>токенам</b>.
 * Окна считаются в выделенной зоне ({@code ai.gate.zone}).
 */
@Service
public class AiGateLimits {

    private final AiGateUsageRepository usages;
    private final Clock clock;

    /** Окно месячной квоты проекта. */
    public static final String PERIOD_PROJECT_MONTH = "PROJECT_MONTH";

    @Autowired
    public AiGateLimits(AiGateUsageRepository usages,
                        @Value("${ai.gate.zone:UTC}") String zone) {
        this.usages = usages;
        // The zone comes from ai.gate.zone (UTC if unset), and every window boundary below is
        // computed in it. An unknown zone id fails construction.
        this.clock = Clock.system(ZoneId.of(zone));
    }

    /** С заданными часами. */
    AiGateLimits(AiGateUsageRepository usages, Clock clock) {
        this.usages = usages;
        this.clock = clock;
    }

    /**
     * Нарушенный лимит: окно ({@code HOUR}/{@code DAY}/{@code MONTH} — лимиты установки,
     * {@code PROJECT_MONTH} — месячная квота проекта), сколько уже потрачено, сколько дозволено
     * и когда окно обнулится.
     */
    public record Exceeded(String period, long used, long limit, ZonedDateTime resetsAt) {}

    /** Первый нарушенный лимит (час → день → месяц) либо пусто. */
    public Optional<Exceeded> check(AiGateInstallation acceptor) {
        // One instant is read once, so all three windows are cut from the same moment.
        ZonedDateTime now = ZonedDateTime.now(clock);

        // Hour window: at 13:40 it runs from 13:00, and resetsAt is 14:00.
        Optional<Exceeded> hour = exceeded("HOUR", acceptor,
                acceptor.getLimitTokensHour(),
                now.truncatedTo(ChronoUnit.HOURS),
                now.truncatedTo(ChronoUnit.HOURS).plusHours(1));
        // Order is hour, then day, then month. The first exceeded window is returned and later
        // windows are not queried.
        if (hour.isPresent()) {
            return hour;
        }

        Optional<Exceeded> day = exceeded("DAY", acceptor,
                acceptor.getLimitTokensDay(),
                now.truncatedTo(ChronoUnit.DAYS),
                now.truncatedTo(ChronoUnit.DAYS).plusDays(1));
        if (day.isPresent()) {
            return day;
        }

        // Month starts at local midnight on the 1st. On the 15th at 13:40 it starts on the 1st at
        // 00:00 and resets on the 1st of next month.
        ZonedDateTime monthStart = now.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
        return exceeded("MONTH", acceptor,
                acceptor.getLimitTokensMonth(),
                monthStart, monthStart.plusMonths(1));
    }

    /**
     * Месячная квота проекта: сумма токенов воркспейса с начала месяца в зоне сервиса
     * (та же зона, что у сброса лимитов). {@code null} или неположительная квота → безлимит.
     */
    public Optional<Exceeded> checkProjectQuota(UUID workspaceId, Long quotaTokensMonth) {
        if (workspaceId == null || quotaTokensMonth == null || quotaTokensMonth <= 0) {
            return Optional.empty();
        }
        ZonedDateTime now = ZonedDateTime.now(clock);
        ZonedDateTime monthStart = now.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
        long used = usages.tokensOfWorkspaceSince(workspaceId,
                Date.from(monthStart.toInstant()));
        // Reaching the quota counts as exceeded: quota 1000 with 1000 used is blocked.
        return used >= quotaTokensMonth
                ? Optional.of(new Exceeded(PERIOD_PROJECT_MONTH, used, quotaTokensMonth,
                        monthStart.plusMonths(1)))
                : Optional.empty();
    }

    /** Потрачено проектом с начала месяца (для статуса квоты). */
    public long projectTokensThisMonth(UUID workspaceId) {
        // A missing workspace reports 0 without querying usage.
        if (workspaceId == null) return 0;
        ZonedDateTime now = ZonedDateTime.now(clock);
        ZonedDateTime monthStart = now.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
        return usages.tokensOfWorkspaceSince(workspaceId,
                Date.from(monthStart.toInstant()));
    }

    private Optional<Exceeded> exceeded(String period, AiGateInstallation acceptor,
                                        Long limit, ZonedDateTime from, ZonedDateTime resetsAt) {
        // A null or non-positive limit means unlimited for this window, and usage is not queried.
        if (limit == null || limit <= 0) {
            return Optional.empty();
        }
        long used = usages.tokensSince(acceptor.getId(), Date.from(from.toInstant()));
        return used >= limit
                ? Optional.of(new Exceeded(period, used, limit, resetsAt))
                : Optional.empty();
    }
}
