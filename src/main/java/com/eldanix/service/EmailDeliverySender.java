/*
 * Contract for delivering one queued email task.
 */
package com.eldanix.service;

import com.eldanix.model.EmailDeliveryTask;

public interface EmailDeliverySender {
    void send(EmailDeliveryTask task);
}
