/*
 * Runs once at server start and, inside one transaction, resets the storage limit of FREE, PAID
 * and BUSINESS workspaces to the figures passed to the repository (1, 5 and 10). Any runtime error
 * is logged and swallowed so startup goes on, and the transaction is marked rollback-only so none
 * of the three updates is kept.
 */
package com.eldanix.config;

import com.eldanix.model.PlanType;
import com.eldanix.repository.WorkspaceRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/** Переводит пространства с планами {@code FREE/PAID/BUSINESS} на пределы места новой сетки
 *  (FREE=1, PAID=5, BUSINESS=10). Ошибка миграции не прерывает старт. */
@Component
@Profile("server")
public class PlanGridStorageMigrator implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(PlanGridStorageMigrator.class);

    private final WorkspaceRepository workspaces;

    public PlanGridStorageMigrator(WorkspaceRepository workspaces) {
        this.workspaces = workspaces;
    }

    @Override
    @Transactional
    public void run(ApplicationArguments args) {
        try {
            // Each call returns a count. The three counts are summed only to decide whether to
            // log, so a run that changes no workspace stays silent. If this call throws, the
            // remaining two are never made. The PAID count is logged under the Plus label.
            int free = workspaces.resetStorageLimitForPlanWhereEquals(PlanType.FREE, 1);
            int plus = workspaces.resetStorageLimitForPlanWhereEquals(PlanType.PAID, 5);
            int business = workspaces.resetStorageLimitForPlanWhereEquals(PlanType.BUSINESS, 10);
            if (free + plus + business > 0) {
                log.info("[PlanGridStorageMigrator] Сетка 20.09: предел места «по плану» у {} Free, {} Plus, {} Business пространств",
                        free, plus, business);
            }
        } catch (RuntimeException e) {
            log.error("[PlanGridStorageMigrator] Не удалось перевести пределы места на новую сетку; старт продолжается", e);
            // Roll the transaction back quietly instead of letting commit fail.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }
    }
}
