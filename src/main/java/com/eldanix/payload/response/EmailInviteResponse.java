/*
 * Lombok data class with a builder that reports an email invite's outcome: sent flag, status,
 * sender domain, existing-user flag, user id, mail and link.
 */
package com.eldanix.payload.response;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EmailInviteResponse {
    private boolean sent;
    private String status;
    private String senderDomain;
    private boolean alreadyOnLayers;
    private UUID userId;
    private String inviteMail;
    private String inviteLink;
}
