/*
 * Guards a Runnable with a database lease named after the job, or runs it directly when the
 * cluster.enabled property (default true) is false. A run acquires the lease through
 * DbLeaseService, executes the job inside a DbBackgroundSqlRouteContext scope chosen from the job
 * name, and then releases the lease.
 */
package com.eldanix.cluster;

import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ClusterJobRunner {
    private final DbLeaseService leaseService;
    private final boolean clusterEnabled;

    public ClusterJobRunner(DbLeaseService leaseService, @Value("${cluster.enabled:true}") boolean clusterEnabled) {
        this.leaseService = Objects.requireNonNull(leaseService, "leaseService");
        this.clusterEnabled = clusterEnabled;
    }

    /**
     * Runs a job directly when clustering is disabled; otherwise only if this instance can acquire
     * the cluster lease for {@code jobName}.
     *
     * @return true if run executed, false if lease was busy
     */
    public boolean runSingleton(String jobName, Duration ttl, Runnable runnable) {
        Objects.requireNonNull(jobName, "jobName");
        Objects.requireNonNull(runnable, "runnable");

        if (!clusterEnabled) {
            runnable.run();
            return true;
        }

        // A null ttl falls back to five minutes, and the lease key is the job name prefixed with
        // "job:", so job "cleanup" locks "job:cleanup".
        Duration effectiveTtl = (ttl == null) ? Duration.ofMinutes(5) : ttl;
        String key = "job:" + jobName;

        Optional<DbLeaseService.Lease> leaseOpt = leaseService.tryAcquire(key, effectiveTtl);
        if (leaseOpt.isEmpty()) {
            // Another node is running it; skip.
            return false;
        }

        DbLeaseService.Lease lease = leaseOpt.get();
        // The finally releases the lease even when the runnable throws; a failed release is only
        // logged, so it neither hides the job's own exception nor turns a completed run into a
        // failure.
        try {
            // The route scope closes before the lease is released, so the job's SQL routing ends
            // while this node still holds the lease.
            try (DbBackgroundSqlRouteContext.Scope ignored = DbBackgroundSqlRouteContext.open(
                    DbBackgroundSqlRouteContext.routeGroupForJob(jobName))) {
                runnable.run();
            }
            return true;
        } finally {
            try {
                leaseService.release(lease);
            } catch (Exception e) {
                System.err.println("[ClusterJobRunner] lease release failed: " + e.getMessage());
            }
        }
    }
}
