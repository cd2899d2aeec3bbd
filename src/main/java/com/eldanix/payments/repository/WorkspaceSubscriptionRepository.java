/*
 * Spring Data JPA repository for workspace subscriptions keyed by UUID. It offers a lookup by
 * workspace, a projection of every workspace id, and a derived query for subscriptions whose end
 * date has passed and whose plan differs from a given one.
 */
package com.eldanix.payments.repository;

import com.eldanix.model.PlanType;
import com.eldanix.payments.model.WorkspaceSubscription;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface WorkspaceSubscriptionRepository extends JpaRepository<WorkspaceSubscription, UUID> {

    Optional<WorkspaceSubscription> findByWorkspaceId(UUID workspaceId);

    /** Идентификаторы пространств всех подписок. */
    @Query("select s.workspaceId from WorkspaceSubscription s")
    List<UUID> findAllWorkspaceIds();

    /** Кандидаты на истечение: срок вышел, план отличается от заданного. */
    List<WorkspaceSubscription> findByValidUntilBeforeAndPlanNot(Date now, PlanType plan);
}
