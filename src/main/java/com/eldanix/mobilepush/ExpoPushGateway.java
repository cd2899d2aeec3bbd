/*
 * Sends Expo push batches and fetches delivery receipts keyed by ticket id.
 */
package com.eldanix.mobilepush;

import java.util.List;
import java.util.Map;

public interface ExpoPushGateway {
    List<ExpoPushTicket> send(List<ExpoPushMessage> messages);

    Map<String, ExpoPushReceipt> receipts(List<String> ticketIds);
}
