package com.eldanix.license.node;

import com.eldanix.config.ExternalConfig;
import com.eldanix.license.LicenseMode;
import com.eldanix.license.LicenseService;
import com.eldanix.license.LicenseState;
import com.eldanix.repository.WorkspaceRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Решает, в каком режиме сейчас работает инсталляция. SaaS не ограничивается никогда. На self-hosted режим
 * выбирается по состоянию лицензии и по числу дней с первого старта (от самого раннего созданного рабочего
 * пространства).
 */
@Profile("server")
@Service
public class NodeLicenseRegime {

    /** Число дней полноценного использования без лицензии от первого старта. */
    public static final int EVALUATION_DAYS = 90;

    /** Задержка горячего пути после окончания evaluation. */
    public static final Duration QUIET_DELAY = Duration.ofSeconds(3);

    private final LicenseService licenseService;
    private final ExternalConfig externalConfig;
    private final WorkspaceRepository workspaces;

    public enum Regime {
        /** SaaS либо есть лицензия (LICENSED) — без ограничений. */
        FULL,
        /** Self-hosted, лицензии нет, первые 90 дней — полный функционал, сводка дней. */
        EVALUATION,
        /** Self-hosted, лицензии нет, прошло 90 дней — горячий путь с задержкой. */
        QUIET
    }

    public record Snapshot(Regime regime, boolean saas, LicenseMode licenseMode, String subject, Instant expiresAt,
                           Instant firstRun, long day) {
        /** Оставшиеся дни evaluation (актуально только в {@link Regime#EVALUATION}). */
        public long evaluationDaysLeft() {
            // Counts the current day as still left. Day 1 gives 90, day 90 gives 1, and anything
            // later is clamped to 0.
            return Math.max(0, EVALUATION_DAYS - (day - 1));
        }
    }

    public NodeLicenseRegime(LicenseService licenseService, ExternalConfig externalConfig,
                             WorkspaceRepository workspaces) {
        this.licenseService = licenseService;
        this.externalConfig = externalConfig;
        this.workspaces = workspaces;
    }

    public Snapshot snapshot() {
        return snapshot(Instant.now());
    }

    Snapshot snapshot(Instant now) {
        LicenseState state = licenseService.current();
        boolean saas = externalConfig.isSaas();
        Instant firstRun = firstRun(now);
        // The first 24 hours are day 1, so exactly 90 elapsed days gives day 91, the first QUIET
        // day. firstRun is never after now, so day is at least 1.
        long day = Duration.between(firstRun, now).toDays() + 1;
        Regime regime;
        // SaaS or a LICENSED mode wins over the day count, so neither is ever delayed, however old
        // the first workspace is.
        if (saas || state.mode() == LicenseMode.LICENSED) {
            regime = Regime.FULL;
        } else if (day <= EVALUATION_DAYS) {
            regime = Regime.EVALUATION;
        } else {
            regime = Regime.QUIET;
        }
        return new Snapshot(regime, saas, state.mode(), state.subject(), state.exp(), firstRun, day);
    }

    /**
     * Дата первого старта = самая ранняя дата создания рабочего пространства. Нет пространств, дата не раньше
     * «сейчас» или ошибка чтения — считаем старт «сейчас» (evaluation day 1).
     */
    private Instant firstRun(Instant now) {
        try {
            Date earliest = workspaces.findEarliestCreatedAt();
            if (earliest == null) return now;
            Instant e = earliest.toInstant();
            return e.isBefore(now) ? e : now;
        } catch (RuntimeException ex) {
            return now;
        }
    }

    /**
     * Задержка горячего пути: только в {@link Regime#QUIET}. Иначе — без задержки.
     */
    public Duration machineDelay() {
        // Each call takes a fresh snapshot, so the license lookup and the earliest-workspace query
        // run every time.
        return snapshot().regime() == Regime.QUIET ? QUIET_DELAY : Duration.ZERO;
    }

    public Map<String, Object> describe() {
        Snapshot s = snapshot();
        Map<String, Object> out = new LinkedHashMap<>();
        // The lower-cased enum name: full, evaluation or quiet.
        out.put("regime", s.regime().name().toLowerCase());
        out.put("saas", s.saas());
        out.put("firstRun", s.firstRun().toString());
        out.put("day", s.day());
        // Outside EVALUATION the key stays in the map with a null value rather than being left
        // out.
        out.put("evaluationDaysLeft", s.regime() == Regime.EVALUATION ? s.evaluationDaysLeft() : null);
        out.put("limits", Map.of(
                "machineDelayMs", s.regime() == Regime.QUIET ? QUIET_DELAY.toMillis() : 0L,
                "seats", "не ограничены",
                "data", "не трогаем"));
        return out;
    }
}
