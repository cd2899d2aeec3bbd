/*
 * Lets users purge their own account in the background. startPurge resolves and checks the target
 * on the caller's thread, fixes the list of owned workspaces, records a PurgeJob in an in-memory
 * map and queues run on a single worker thread; getJob reads the same map for polling. run deletes
 * the chosen workspaces, then the user through UserService, then hands the user id to the account
 * retention purge executor, and records COMPLETED or FAILED on the job. Job fields are volatile
 * because the worker thread writes them while request threads read them.
 */
package com.eldanix.service;

import com.eldanix.accountretention.AccountRetentionPurgeExecutor;
import com.eldanix.log.LoggingService;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.model.Workspace;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Purges the calling user's own account (a test account) in the background: optionally the
 * workspaces the user created, then the user itself (marked deleted, personal data erased and
 * anonymized). Jobs are kept in memory and polled by id.
 */
@Service
@Profile("server")
public class UserTestPurgeService {

    /**
     * Lookup order in startPurge is userId, then a non-blank email, then the caller. forceUnsafe
     * only skips the other-members check.
     */
    public record PurgeCommand(UUID userId, String email, boolean includeOwnedWorkspaces, boolean forceUnsafe) {}

    /**
     * The status a client polls; the state goes from QUEUED to RUNNING to COMPLETED or FAILED.
     */
    @Getter
    public static final class PurgeJob {
        private final UUID jobId = UUID.randomUUID();
        private final UUID userId;
        private final String email;
        private final boolean includeOwnedWorkspaces;
        private final long startedAtMs = System.currentTimeMillis();
        private volatile String state = "QUEUED";
        private volatile String message = "Purge queued";
        /**
         * Written only by the single purge thread. It counts the workspaces deleted so far, so it
         * also shows partial progress after a failure.
         */
        private volatile int ownedWorkspacesPurged;
        private volatile long finishedAtMs;

        PurgeJob(UUID userId, String email, boolean includeOwnedWorkspaces) {
            this.userId = userId;
            this.email = email == null ? "" : email;
            this.includeOwnedWorkspaces = includeOwnedWorkspaces;
        }

        /**
         * state is written last, so a thread that reads a final state through the volatile field
         * also sees the message and finishedAtMs written before it.
         */
        private void finish(String state, String message) {
            this.message = message;
            this.finishedAtMs = System.currentTimeMillis();
            this.state = state;
        }
    }

    private final UserRepository userRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserWorkspaceMembershipRepository membershipRepository;
    private final WorkspaceService workspaceService;
    private final UserService userService;
    private final AccountRetentionPurgeExecutor purgeExecutor;
    private final LoggingService loggingService;

    /**
     * Holds every started job by jobId; getJob reads it, and entries are not removed by this
     * class.
     */
    private final Map<UUID, PurgeJob> jobs = new ConcurrentHashMap<>();
    /**
     * One daemon thread, so purges run one at a time in the order they were started, and a pending
     * purge does not keep the JVM running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "user-test-purge");
        t.setDaemon(true);
        return t;
    });

    public UserTestPurgeService(UserRepository userRepository,
                                WorkspaceRepository workspaceRepository,
                                UserWorkspaceMembershipRepository membershipRepository,
                                WorkspaceService workspaceService,
                                UserService userService,
                                AccountRetentionPurgeExecutor purgeExecutor,
                                LoggingService loggingService) {
        this.userRepository = userRepository;
        this.workspaceRepository = workspaceRepository;
        this.membershipRepository = membershipRepository;
        this.workspaceService = workspaceService;
        this.userService = userService;
        this.purgeExecutor = purgeExecutor;
        this.loggingService = loggingService;
    }

    /**
     * Starts the purge of the target user (by id, else by e-mail, else the caller).
     *
     * @throws NoSuchElementException when the target user does not exist
     * @throws SecurityException when the target is not the caller, or when an owned workspace to
     *                           purge has other members and forceUnsafe is not set
     */
    public PurgeJob startPurge(UUID actorUserId, PurgeCommand command) {
        User target;
        if (command.userId() != null) {
            target = userRepository.findById(command.userId())
                    .orElseThrow(() -> new NoSuchElementException("User not found"));
        } else if (command.email() != null && !command.email().isBlank()) {
            target = userRepository.findByEmailIgnoreCase(command.email().trim())
                    .orElseThrow(() -> new NoSuchElementException("User not found"));
        } else {
            target = userRepository.findById(actorUserId)
                    .orElseThrow(() -> new NoSuchElementException("User not found"));
        }
        // Whichever way the target was found, it must be the caller; a different user, even one
        // found by e-mail, is refused.
        if (!target.getId().equals(actorUserId)) {
            throw new SecurityException("You are not allowed to delete this user");
        }

        // Only non-deleted workspaces the target created are considered, and only when
        // includeOwnedWorkspaces is set; otherwise the list is empty.
        List<Workspace> owned = command.includeOwnedWorkspaces()
                ? workspaceRepository.findByCreatedBy(target.getId()).stream().filter(w -> !w.isDeleted()).toList()
                : List.of();
        // Any live membership of another user blocks the whole request. For example, two owned
        // workspaces where the second has one extra member throw before any job exists.
        if (!command.forceUnsafe()) {
            for (Workspace workspace : owned) {
                for (UserWorkspaceMembership m : membershipRepository.findByWorkspaceIdAndDeletedFalse(workspace.getId())) {
                    if (!target.getId().equals(m.getUserId())) {
                        throw new SecurityException("Owned workspace " + workspace.getId()
                                + " has other members; set forceUnsafe to purge it");
                    }
                }
            }
        }

        // The job is created only after every check passes, so a refused request leaves nothing in
        // the map.
        PurgeJob job = new PurgeJob(target.getId(), target.getEmail(), command.includeOwnedWorkspaces());
        jobs.put(job.getJobId(), job);
        // Workspace ids are fixed now; workspaces created or deleted between this call and the run
        // are not revisited.
        List<UUID> workspaceIds = owned.stream().map(Workspace::getId).toList();
        // Returns at once with the job still QUEUED; callers follow progress through getJob.
        executor.execute(() -> run(job, workspaceIds));
        return job;
    }

    /** The job, or null when the id is unknown. */
    public PurgeJob getJob(UUID jobId) {
        return jobId == null ? null : jobs.get(jobId);
    }

    /**
     * Order matters: the owned workspaces go first, while the user still exists, then deleteUser,
     * then the retention purge of personal data with the current time.
     */
    private void run(PurgeJob job, List<UUID> workspaceIds) {
        job.state = "RUNNING";
        job.message = "Purge running";
        UUID userId = job.getUserId();
        try {
            // There is no rollback here. If the second of three workspaces fails, the first stays
            // deleted, the count is 1, and the user is not deleted.
            for (UUID workspaceId : workspaceIds) {
                workspaceService.deleteWorkspace(workspaceId, userId, null);
                job.ownedWorkspacesPurged++;
            }
            userService.deleteUser(userId);
            purgeExecutor.purge(userId, Instant.now());
            job.finish("COMPLETED", "Purge completed");
            loggingService.logInfo("[UserTestPurge] user=" + userId + " purged, workspaces=" + job.ownedWorkspacesPurged);
        } catch (Exception e) {
            loggingService.logException(e);
            // When the exception has no message, its simple class name is reported instead.
            job.finish("FAILED", "Purge failed: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    @PreDestroy
    void shutdown() {
        // Interrupts a running purge and drops queued ones; the jobs of dropped tasks stay QUEUED
        // in the map.
        executor.shutdownNow();
    }
}
