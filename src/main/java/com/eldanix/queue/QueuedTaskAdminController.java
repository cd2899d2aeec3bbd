/*
 * Gives administrators an HTTP view of the queue's dead tasks: a listing capped by a limit, and a
 * revive action by id. Both endpoints only delegate to QueuedTaskService and shape its answer.
 * Listed tasks pass through DeadTaskView, so the stored payload never reaches the response. The
 * class-level admin-role check covers both endpoints, and the controller exists only under the
 * "server" profile.
 */
package com.eldanix.queue;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Виден только администратору.
 */
@RestController
@RequestMapping("/v1/admin/queue")
@Profile("server")
@PreAuthorize("hasRole('ADMIN')")
public class QueuedTaskAdminController {
    private final QueuedTaskService service;

    public QueuedTaskAdminController(QueuedTaskService service) {
        this.service = service;
    }

    @GetMapping("/dead")
    public ResponseEntity<List<DeadTaskView>> dead(@CurrentUser UserPrincipal admin,
                                                   @RequestParam(defaultValue = "50") int limit) {
        // The no-store header keeps the list out of browser and proxy caches. The limit defaults
        // to 50 and is handed to the service as given.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(service.dead(limit).stream().map(DeadTaskView::of).toList());
    }

    @PostMapping("/dead/{id}/revive")
    public ResponseEntity<Object> revive(@CurrentUser UserPrincipal admin, @PathVariable UUID id) {
        boolean ok = service.revive(id);
        // If the service answers false, the result is a 400 with error NOT_DEAD. If it answers
        // true, the body is just success true.
        return ok ? ResponseEntity.ok(Map.of("success", true))
                : ResponseEntity.badRequest().body(Map.of("success", false, "error", "NOT_DEAD"));
    }

    /**
     * Представление мертвой задачи. Наружу не отдаем {@code payloadJson}: там может быть
     * что угодно от вида работы, и кладет это сам потребитель, а не мы.
     */
    public record DeadTaskView(UUID id, String kind, int attempts, int maxAttempts, String lastError, Date failedAt) {
        static DeadTaskView of(QueuedTask task) {
            // failedAt is filled from finishedAt, since the entity has no separate failure-time
            // column.
            return new DeadTaskView(
                    task.getId(), task.getKind(), task.getAttempts(), task.getMaxAttempts(),
                    task.getLastError(), task.getFinishedAt());
        }
    }
}
