package com.eldanix.ai.registry;

import com.eldanix.aigate.AiProjectAccount;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Доступ к строкам баланса проектных аккаунтов. */
public interface AiAccountRowsRepository extends JpaRepository<AiProjectAccount, UUID> {

    /** Сколько аккаунтов с балансом ниже порога. */
    long countByBalanceMicroUsdLessThan(long balanceMicroUsd);
}
