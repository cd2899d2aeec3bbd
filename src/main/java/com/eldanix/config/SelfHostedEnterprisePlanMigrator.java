package com.eldanix.config;

import com.eldanix.model.PlanType;
import com.eldanix.payments.PaymentsProperties;
import com.eldanix.repository.WorkspaceRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Миграция для self-hosted (server-режим, не SaaS): переводит пространства с плана
 * <b>FREE</b> на <b>ENTERPRISE</b> и сбрасывает предел хранилища у пространств ENTERPRISE.
 *
 * <p>Если на узле включена оплата, план определяется покупкой и миграция не выполняется.
 * Если схема БД не принимает значение плана, миграция пропускается, а старт продолжается.</p>
 */
@Component
@Profile("server")
public class SelfHostedEnterprisePlanMigrator implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(SelfHostedEnterprisePlanMigrator.class);

    private final WorkspaceRepository workspaceRepository;
    private final PaymentsProperties payments;

    @Value("${server.saas:false}")
    private boolean saas;

    public SelfHostedEnterprisePlanMigrator(WorkspaceRepository workspaceRepository, PaymentsProperties payments) {
        this.workspaceRepository = workspaceRepository;
        this.payments = payments;
    }

    @Override
    public void run(ApplicationArguments args) {
        // В SaaS планы здесь не трогаем.
        if (saas) {
            // In SaaS mode nothing here runs, so neither plans nor storage limits change.
            return;
        }
        // С включённой оплатой план определяется покупкой.
        if (payments.enabled()) {
            // The provider is logged to show why the migration was skipped.
            log.info("[SelfHostedEnterprisePlanMigrator] На узле включена оплата ({}), поэтому пространства НЕ переводятся в ENTERPRISE: план определяется покупкой",
                    payments.getProvider());
            return;
        }
        // Only DataIntegrityViolationException is caught. Any other exception leaves run, and
        // Spring Boot fails startup when an ApplicationRunner throws.
        try {
            // The upgrade comes first so that workspaces just moved to ENTERPRISE also get their
            // storage limit reset by the next statement.
            int planUpdated = workspaceRepository.upgradePlanForAllWithPlan(PlanType.FREE, PlanType.ENTERPRISE);
            int storageReset = workspaceRepository.resetStorageLimitForPlan(PlanType.ENTERPRISE);
            // Logs only when rows changed, so starts with nothing to migrate write no line.
            if (planUpdated > 0 || storageReset > 0) {
                log.info("[SelfHostedEnterprisePlanMigrator] Upgraded {} workspace(s) to ENTERPRISE, reset storage limit on {}",
                        planUpdated, storageReset);
            }
        } catch (DataIntegrityViolationException e) {
            // Схема БД не принимает значение плана: пропускаем миграцию, старт продолжается.
            log.error("[SelfHostedEnterprisePlanMigrator] Skipped ENTERPRISE plan migration because the database schema rejects the current plan enum. "
                    + "Apply schema migrations before retrying; startup will continue.", e);
        }
    }
}
