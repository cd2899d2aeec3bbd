package com.eldanix.cards;

import org.springframework.data.jpa.repository.JpaRepository;

/** Outreach ledger access — one row per {@code (user, channel)}. */
public interface CardInstallMailRepository extends JpaRepository<CardInstallMail, CardInstallMailId> {}
