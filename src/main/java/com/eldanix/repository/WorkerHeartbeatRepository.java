package com.eldanix.repository;

import com.eldanix.model.WorkerHeartbeat;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Репозиторий heartbeat-записей воркеров.
 */
public interface WorkerHeartbeatRepository extends JpaRepository<WorkerHeartbeat, String> {}
