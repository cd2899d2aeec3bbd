/*
 * Spring Data JPA derives each query from its method name, so renaming a method changes its query.
 */
package com.eldanix.cards;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LidaDeadlineRepository extends JpaRepository<LidaDeadline, UUID> {

    /**
     * The bound is inclusive despite the parameter name, so deadlines due on that date are
     * returned, earliest first.
     */
    List<LidaDeadline> findByUserIdAndDueOnGreaterThanEqualOrderByDueOnAsc(UUID userId, LocalDate after);

    /** Every deadline whose reminder has come due and not yet fired. */
    List<LidaDeadline> findByRemindedAtIsNullAndRemindOnLessThanEqual(LocalDate today);

    /** The due-day sweep. */
    List<LidaDeadline> findByDueRemindedAtIsNullAndDueOnLessThanEqual(LocalDate today);

    List<LidaDeadline> findByUserIdAndTemplateAndDueOn(UUID userId, String template, LocalDate dueOn);

    List<LidaDeadline> findByUserIdAndHandoffHashAndAttachmentIdIsNull(UUID userId, String handoffHash);
}
