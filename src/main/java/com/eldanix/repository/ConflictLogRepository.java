/*
 * Stores conflict log entries using only the inherited JpaRepository operations.
 */
package com.eldanix.repository;

import com.eldanix.model.ConflictLog;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConflictLogRepository extends JpaRepository<ConflictLog, UUID> {
}
