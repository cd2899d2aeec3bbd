package com.eldanix.scan;

/**
 * Thrown when an attachment (or one of its versions) may not be read because of its antivirus
 * scan state. The code (ERR_SCAN_INFECTED, ERR_SCAN_PENDING, ERR_SCAN_ERROR) goes to the client
 * with HTTP 423.
 */
public class AttachmentScanBlockedException extends RuntimeException {
    private final String code;

    public AttachmentScanBlockedException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
