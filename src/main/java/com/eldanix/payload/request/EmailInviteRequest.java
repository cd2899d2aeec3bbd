package com.eldanix.payload.request;

import lombok.Data;

/**
 * An address to send a "join" email to; the controller trims and checks it.
 */
@Data
public class EmailInviteRequest {
    private String email;
}
