/*
 * A read-only projection of an email delivery task, filled either by the JPQL query in SELECT or
 * by copying from a loaded entity with of. Both routes pass the same fourteen values in the same
 * order.
 */
package com.eldanix.model;

import java.util.Date;

public record EmailDeliveryTaskHeader(
        Long id,
        EmailType emailType,
        String recipientEmail,
        String payloadJson,
        EmailDeliveryStatus status,
        Integer attempts,
        Integer maxAttempts,
        Date nextAttemptAt,
        String failureKind,
        String failureReason,
        String failureReply,
        String lastError,
        Date createdAt,
        Date updatedAt
) {
    /**
     * A JPQL constructor expression: the selected paths must match the record components in
     * number, order and type, or the query fails. The text ends with a space after the alias, so a
     * where or order-by clause can be appended directly.
     */
    public static final String SELECT =
            "select new com.eldanix.model.EmailDeliveryTaskHeader("
                    + "task.id, task.emailType, task.recipientEmail, task.payloadJson, task.status, "
                    + "task.attempts, task.maxAttempts, task.nextAttemptAt, task.failureKind, "
                    + "task.failureReason, task.failureReply, task.lastError, task.createdAt, task.updatedAt) "
                    + "from EmailDeliveryTask task ";

    /**
     * Copies each getter's value into the matching component without checks; the task argument
     * must be non-null.
     */
    public static EmailDeliveryTaskHeader of(EmailDeliveryTask task) {
        return new EmailDeliveryTaskHeader(
                task.getId(),
                task.getEmailType(),
                task.getRecipientEmail(),
                task.getPayloadJson(),
                task.getStatus(),
                task.getAttempts(),
                task.getMaxAttempts(),
                task.getNextAttemptAt(),
                task.getFailureKind(),
                task.getFailureReason(),
                task.getFailureReply(),
                task.getLastError(),
                task.getCreatedAt(),
                task.getUpdatedAt()
        );
    }
}
