package com.eldanix.payload.request;

import lombok.Data;

/**
 * newOwnerId is a UUID string; the controller parses it and answers 400 when it is not one.
 */
@Data
public class TransferGroupOwnershipRequest {
    private String newOwnerId;
}
