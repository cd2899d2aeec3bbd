/*
 * Once a day, at 03:15:00 by default through a configurable cron, asks the ledger for its
 * imbalance and logs the outcome: info when it is zero, error with the amount otherwise. The job
 * is not created in the desktop profile.
 */
package com.eldanix.scheduling;

import com.eldanix.aigate.AiLedger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Ежедневная самопроверка журнала ИИ-шлюза: сумма дебетов должна равняться сумме кредитов до
 * микродолларов. Расхождение означает потерю проводки либо денег.
 */
@Service
@Profile("!desktop")
public class AiLedgerDailyCheckJob {

    private static final Logger log = LoggerFactory.getLogger(AiLedgerDailyCheckJob.class);

    private final AiLedger ledger;

    public AiLedgerDailyCheckJob(AiLedger ledger) {
        this.ledger = ledger;
    }

    @Scheduled(cron = "${ai.gate.ledger-check-cron:0 15 3 * * *}")
    public void check() {
        long imbalance;
        try {
            // A RuntimeException from the ledger is logged as a warning and ends the run, so an
            // unavailable ledger is never reported as balanced.
            imbalance = ledger.imbalance();
        } catch (RuntimeException unavailable) {
            log.warn("ai-gate: сверка журнала не выполнена: {}", unavailable.toString());
            return;
        }
        if (imbalance == 0L) {
            log.info("ai-gate: журнал сходится, дебеты равны кредитам");
        } else {
            log.error("ai-gate: журнал разошёлся на {} микродолларов — потеряна проводка либо деньги",
                    imbalance);
        }
    }
}
